package com.shopify.banking.foundation;

public final class R {
  private R() {}
}
