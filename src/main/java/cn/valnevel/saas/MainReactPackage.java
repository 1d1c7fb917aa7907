/*
 * Builds the fixed list of native modules that a React host registers. Each module is constructed
 * with the same application context, and the tests reach each one through the host by its module
 * name.
 */
package cn.valnevel.saas;

import cn.valnevel.saas.util.BKLFileHelper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.gardedex.DeviceLoggerModule;
import com.learnium.RNDeviceInfo.RNDeviceModule;
import com.valrevio.httpdns.AliyunHttpDnsModule;
import com.valrevio.qiniuupload.QiniuUploadModule;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the app's native modules, and the device info module that the device logger reads.
 */
public class MainReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so a new module needs a new argument here. Each
        // call builds every module anew, all sharing the one context they are handed.
        return Arrays.asList(
                new BKLFileHelper(reactContext),
                new RNDeviceModule(reactContext),
                new DeviceLoggerModule(reactContext),
                new AliyunHttpDnsModule(reactContext),
                new QiniuUploadModule(reactContext));
    }
}
