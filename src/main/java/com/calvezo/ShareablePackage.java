/*
 * Registers the bridge with React Native: createNativeModules returns a list holding one new
 * ShareableModule bound to the given context, and the package supplies no view managers.
 */
package com.calvezo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareablePackage implements ReactPackage
{
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) 
  {
    List<NativeModule> modules = new ArrayList<>();

    modules.add(new ShareableModule(reactContext));

    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) 
  {
    // Empty list, since this package contributes only the native module and no UI components.
    return Collections.emptyList();
  }
}
