package com.aldavia;

public final class R {
  private R() {}
}
