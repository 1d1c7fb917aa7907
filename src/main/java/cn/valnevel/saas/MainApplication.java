/*
 * Supplies the app's one React package to NavigationApplication, and the test host builds its
 * modules from this same list.
 */
package cn.valnevel.saas;

import com.facebook.react.ReactPackage;
import com.reactnativenavigation.NavigationApplication;

import java.util.Collections;
import java.util.List;

/**
 * The app's Application: the React host creates the native modules from its packages.
 */
public class MainApplication extends NavigationApplication {
    public List<ReactPackage> getPackages() {
        return Collections.singletonList(new MainReactPackage());
    }
}
