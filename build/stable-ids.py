"""Prints aapt2 --stable-ids lines for every id that the project's R.java files give."""
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    if "R.java" in files:
        text = open(os.path.join(root, "R.java")).read()
        for kind, body in re.findall(r"class (\w+) \{(.*?)private \1\(\)", text, re.S):
            for name, value in re.findall(r"(\w+)\s*=\s*(0x[0-9a-fA-F]+);", body):
                print(f"com.shopify.banking:{kind}/{name} = {value}")
