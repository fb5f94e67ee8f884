package com.belvovex;

public final class R {

  private R() {}
}
