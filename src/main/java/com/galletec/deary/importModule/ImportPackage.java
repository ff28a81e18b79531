/*
 * Each time React Native asks for this package's modules, it gets a fresh list holding one new
 * ImportModule, built on the context it passes in.
 */
package com.galletec.deary.importModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers ImportModule with React Native.
 */
public class ImportPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new ImportModule(reactContext));
    return modules;
  }
}
