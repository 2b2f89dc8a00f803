package com.shopify.banking.domains;

public final class R {
  private R() {}
}
