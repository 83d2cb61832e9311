/*
 * Stateless factory that builds a new AccountSessionGate with its no-argument constructor each
 * time get() or newInstance() is called.
 */
package com.example.bilitv.core.network;

import dagger.internal.Factory;

public final class AccountSessionGate_Factory implements Factory<AccountSessionGate> {
  @Override
  public AccountSessionGate get() {
    return newInstance();
  }

  public static AccountSessionGate_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AccountSessionGate newInstance() {
    return new AccountSessionGate();
  }

  /**
   * Holder idiom: the JVM creates the shared factory when this class is first initialized, which
   * happens on the first create() call.
   */
  private static final class InstanceHolder {
    private static final AccountSessionGate_Factory INSTANCE = new AccountSessionGate_Factory();
  }
}
