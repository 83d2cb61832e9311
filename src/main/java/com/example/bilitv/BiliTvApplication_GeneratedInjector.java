/*
 * Declares one injection method, which SingletonC implements to fill BiliTvApplication's members.
 */
package com.example.bilitv;

public interface BiliTvApplication_GeneratedInjector {
  void injectBiliTvApplication(BiliTvApplication biliTvApplication);
}
