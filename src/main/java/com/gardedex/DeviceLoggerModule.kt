/*
 * Keeps one DeviceInfo snapshot of battery, Wi-Fi level, network type, foreground state and how
 * the last launch ended, and serves it to the React Native JS side. The init block reads stored
 * exit markers, fills the Wi-Fi and network fields and builds two PendingIntents for
 * UpdateDeviceInfoReciver. initAndroidDeviceModel must run before any battery read, since it sets
 * deviceInfoModule. Alarms, DeviceInfoEvent posts, a broadcast receiver and the process lifecycle
 * then refresh the snapshot or emit events to JS. Host pause and resume write a marker that the
 * next launch reads to judge whether the user killed the app.
 */
package com.gardedex

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.learnium.RNDeviceInfo.RNDeviceModule
import com.gardedex.broadcast_reciver.UpdateDeviceInfoReciver

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.text.DecimalFormat

/**
 * Observes two lifecycles: process start and stop through LifecycleObserver, and activity host
 * resume, pause and destroy through LifecycleEventListener.
 */
class DeviceLoggerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), LifecycleObserver, DeviceInfoProvider, LifecycleEventListener {

  /**
   * Assigned only in initAndroidDeviceModel. Any battery read before that throws
   * UninitializedPropertyAccessException, and this includes updateDeviceInfo triggered from
   * EventBus.
   */
  private lateinit var deviceInfoModule: RNDeviceModule

  /**
   * Both alarm managers come from the same system service. The as? cast leaves each null if the
   * service isn't an AlarmManager, and every use is null-safe.
   */
  private val updateAlarmManager: AlarmManager?

  private val updateAlarmIntent: PendingIntent

  private val notifiJsUploadDeviceInfoAlarmManager: AlarmManager?

  private val sendNotifiToJsUpdateAlarmIntent: PendingIntent

  /**
   * Handles only the Wi-Fi RSSI and connectivity actions and ignores others. It is registered in
   * onHostResume and unregistered in onHostPause, so it hears nothing while the app is paused.
   */
  private val deviceLoggerNetWorkBoardCastReciver = object : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
      val action = intent!!.action
      if (WifiManager.RSSI_CHANGED_ACTION == action) {

        // Maps raw RSSI to one of 5 levels, 0 to 4. If the extra is absent, -1 is used.
        val level = WifiManager.calculateSignalLevel(
          intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1),
          5
        )

        val wifiChangeBody = Arguments.createMap().also {
          it.putString(
            DEVICE_LOGGER_NOTIFI_JS_EVENT_TYPE,
            DEVICE_LOGGER_EVENT_WIFI_CHANGE
          )
          // Only sent to JS. deviceInfo.wifiRssi is not updated here, so the snapshot keeps the
          // level from the last getWifiLevelAndStore.
          it.putString(DEVICE_LOGGER_NOTIFI_JS_EVENT_VALUE, level.toString())
        }

        getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(DEVICE_LOGGER_NOTIFI_JS_EVENT, wifiChangeBody)
      } else if (ConnectivityManager.CONNECTIVITY_ACTION == action) {


        val netChangeBody = Arguments.createMap().also {
          it.putString(
            DEVICE_LOGGER_NOTIFI_JS_EVENT_TYPE,
            DEVICE_LOGGER_EVENT_NET_TYPE_CHANGE
          )
          // getNetworkType also writes the result into deviceInfo, so this event does refresh the
          // snapshot.
          it.putString(DEVICE_LOGGER_NOTIFI_JS_EVENT_VALUE, getNetworkType())
        }

        getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(DEVICE_LOGGER_NOTIFI_JS_EVENT, netChangeBody)
      }
    }

  }

  private val deviceInfo: DeviceInfo = DeviceInfo("Android")

  @ReactMethod
  fun clearNativeInterval(promise: Promise) {
    // Stops only the JS upload alarm. The two-minute refresh alarm keeps running.
    notifiJsUploadDeviceInfoAlarmManager?.cancel(sendNotifiToJsUpdateAlarmIntent)
    promise.resolve(null)
  }

  @ReactMethod
  fun fetchAllDeviceLog(promise: Promise) {
    // Returns stored values as they are, with no refresh first.
    promise.resolve(getSendToJsDeviceInfoMap())
  }

  fun getDevicePowerAndStore() {
    val batteryLevel = deviceInfoModule.getBatteryLevelSync()
    // 格式化
    val decimalFormat = DecimalFormat("0.00") //构造方法的字符格式这里如果小数不足2位,会以0补足.

    // DecimalFormat rounds half-even. For example, 0.5 becomes "0.50" and 0.125 becomes "0.12".
    val powerStr = decimalFormat.format(batteryLevel)
    deviceInfo.batteryLevel = powerStr
  }

  /**
   * Returns "wifi" if any connected Wi-Fi network exists, else "cellular" for a connected mobile
   * one. Mobile doesn't break the loop, so [mobile, wifi] still gives "wifi". With no active
   * network the answer is "none".
   */
  fun getNetworkType(): String {

    val connectivityManager =
      getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val allNetworks = connectivityManager.allNetworks
    var result = ""
    if (connectivityManager.activeNetworkInfo == null) {
      result = NetworkType.NoNetWork.typeStr
    } else {
      for (network in allNetworks) {
        val networkInfo = connectivityManager.getNetworkInfo(network)
        if (null != networkInfo && null != networkInfo.typeName) {
          if ("WIFI" == networkInfo.typeName && networkInfo.isConnected) {
            result = NetworkType.Wifi.typeStr
            break
          } else if ("MOBILE" == networkInfo.typeName && networkInfo.isConnected) {
            result = NetworkType.Mobile.typeStr
          }
        } else if (result != NetworkType.Mobile.typeStr) {
          result = NetworkType.NoNetWork.typeStr
        }
      }
    }
    deviceInfo.networkConnectionType = result
    return result
  }


  /**
   * Builds a fresh map from the stored fields on each call. Callers that need current data refresh
   * first, as setNeedsUpdateAllDeviceLog does.
   */
  fun getSendToJsDeviceInfoMap(): WritableMap {
    return Arguments.createMap().also {
      it.putString(DEVICE_LOGGER_STATE_PLATFORM, deviceInfo.platform)
      it.putInt(DEVICE_LOGGER_STATE_KILLED_BY_USER, deviceInfo.killedByUser)
      it.putString(DEVICE_LOGGER_STATE_BATTERY_LEVEL, deviceInfo.batteryLevel)
      it.putInt(DEVICE_LOGGER_STATE_APP_STATE, deviceInfo.appState)
      it.putInt(
        DEVICE_LOGGER_STATE_LAST_LAUNCH_CRASHED,
        deviceInfo.lastLaunchCrashed
      )
      it.putString(DEVICE_LOGGER_STATE_WIFI_RSSI, deviceInfo.wifiRssi)
      it.putString(
        DEVICE_LOGGER_STATE_NETWORK_CONNECTION_TYPE,
        deviceInfo.networkConnectionType
      )
    }
  }

  /**
   * 获取wifi信息
   */

  fun getWifiLevelAndStore() {
    val wifiManager =
      getReactApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager?
    val wifiInfo = wifiManager!!.connectionInfo
    if (wifiInfo.bssid != null) {
      val wifiLevel =
        WifiManager.calculateSignalLevel(wifiInfo.rssi, 5)
      deviceInfo.wifiRssi = wifiLevel.toString()
    } else {
      deviceInfo.wifiRssi = "0"
    }
  }

  @ReactMethod
  fun initAndroidDeviceModel() {
    // The bridge calls this off the main thread, and the lifecycle takes observers on the main
    // thread only, so the observer is added there. If the process has already started, the new
    // observer is brought up to that state at once, so appOnForeground runs then.
    Handler(Looper.getMainLooper()).post { ProcessLifecycleOwner.get().lifecycle.addObserver(this) }
    // Must be set before getDevicePowerAndStore on the next line reads it.
    deviceInfoModule =
      getReactApplicationContext().getNativeModule(RNDeviceModule::class.java)
    getDevicePowerAndStore()
    // Starts the two-minute refresh alarm. A second call reschedules the same PendingIntent rather
    // than adding another alarm.
    startDeviceInfoUpdateAlarm()
  }

  /**
   * onUpdateDeivceInfoEvent subscribes to the same event type, so each DeviceInfoEvent post both
   * refreshes the snapshot and signals JS. The body is empty, and JS must fetch the data itself.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun notifiJstoUpdateDeivceInfoEvent(event: DeviceInfoEvent) {

    val sendNotifiToJsInfoChangeBody: WritableMap = Arguments.createMap()

    getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(DEVICE_LOGGER_EVENT_NOTIFI_JS_TO_UPLOAD, sendNotifiToJsInfoChangeBody)
  }

  override fun onHostPause() {
    // Pairs with the registration in onHostResume.
    getReactApplicationContext().unregisterReceiver(deviceLoggerNetWorkBoardCastReciver)
    getReactApplicationContext()
      .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
      .edit().also {
        // Stays stored if the process dies while paused. On the next launch
        // checkListTimeUserVoluntaryExit reads it as killed by user.
        it.putString(SP_VOLUNTARY_EXIT_INFO_KEY, VoluntaryExitType.OnPause.typeStr)
        it.apply()
      }
  }

  override fun onHostResume() {
    // A new activity can come back to this module after onHostDestroy unregistered it.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this)
    }
    val intentFilter =
      IntentFilter()
    intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION)
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
    // Registered on every resume and undone on every pause, so registrations don't pile up.
    getReactApplicationContext().registerReceiver(deviceLoggerNetWorkBoardCastReciver, intentFilter)

    getReactApplicationContext()
      .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
      .edit().also {
        // Overwrites the pause marker, so a process that dies while resumed isn't counted as a
        // user kill.
        it.putString(SP_VOLUNTARY_EXIT_INFO_KEY, VoluntaryExitType.OnResume.typeStr)
        it.apply()
      }
  }

  override fun onHostDestroy() {
    // Only EventBus is released here. The receiver was already released in onHostPause.
    EventBus.getDefault().unregister(this)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onUpdateDeivceInfoEvent(event: DeviceInfoEvent) {
    updateDeviceInfo()
  }

  /**
   * timeout is in milliseconds. The first alarm fires timeout ms from now and then about every
   * timeout ms; for example, 60000 gives roughly once a minute. ELAPSED_REALTIME doesn't wake the
   * device, so alarms due during sleep arrive on wake.
   */
  @ReactMethod
  fun setNativeInterval(timeout: Int, promise: Promise) {
    if (notifiJsUploadDeviceInfoAlarmManager !== null) {
      this.notifiJsUploadDeviceInfoAlarmManager.setInexactRepeating(
        AlarmManager.ELAPSED_REALTIME,
        SystemClock.elapsedRealtime() + timeout,
        timeout.toLong(),
        this.sendNotifiToJsUpdateAlarmIntent
      )
    }
    promise.resolve(null)
  }

  @ReactMethod
  fun setNeedsUpdateAllDeviceLog(promise: Promise) {
    // Cancelling first restarts the period, so the next scheduled refresh comes a full two minutes
    // after this call.
    updateAlarmManager?.cancel(updateAlarmIntent)
    startDeviceInfoUpdateAlarm()
    updateDeviceInfo()
    // The map is built after the refresh, so JS gets current values.
    promise.resolve(getSendToJsDeviceInfoMap())
  }

  fun startDeviceInfoUpdateAlarm() {
    // 1000 * 120 is 120000 ms, two minutes, for both the first delay and the interval.
    updateAlarmManager?.setInexactRepeating(
      AlarmManager.ELAPSED_REALTIME,
      SystemClock.elapsedRealtime() + 1000 * 120,
      1000 * 120.toLong(),
      updateAlarmIntent
    )
  }

  /**
   * Battery is read first, and it needs deviceInfoModule.
   */
  fun updateDeviceInfo() {
    getDevicePowerAndStore()
    getWifiLevelAndStore()
    getNetworkType()
  }

  /**
   * typeStr is the exact text sent to JS and stored in networkConnectionType.
   */
  enum class NetworkType(val typeStr: String) {
    Wifi("wifi"),
    Mobile("cellular"),
    NoNetWork("none")
  }

  /**
   * typeStr is the marker text saved in SharedPreferences under SP_VOLUNTARY_EXIT_INFO_KEY.
   */
  enum class VoluntaryExitType(val typeStr: String) {
    OnResume("onResume"),
    OnPause("onPause")
  }

  /**
   * Int flags stored in DeviceInfo and SharedPreferences: 0 for False, 1 for Ture.
   */
  enum class SendFlag(val sendValue: Int) {
    False(0),
    Ture(1)
  }

  /**
   * The mutable fields hold the snapshot sent to JS. Equality, hashing and toString use platform
   * only, so two snapshots with different readings compare equal.
   */
  class DeviceInfo(val platform: String) {
    var killedByUser = 0
    var batteryLevel = ""
    var appState = 0
    var lastLaunchCrashed = 0
    var wifiRssi = ""
    var networkConnectionType = ""

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is DeviceInfo) return false

      if (platform != other.platform) return false

      return true
    }

    override fun hashCode(): Int {
      return platform.hashCode()
    }

    override fun toString(): String {
      return "DeviceInfo(platform=$platform)"
    }

  }

  /**
   * state is the int sent to JS and stored in deviceInfo.appState.
   */
  enum class AppState(val state: Int) {
    OnForeground(0), OnBackground(1)
  }

  /**
   * The process ON_START arrives when the first activity starts. It also arrives right after
   * addObserver if the process is already started.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  fun appOnForeground() {
    deviceInfo.appState = AppState.OnForeground.state

    val appOnForegroundInfoChangeBody: WritableMap = Arguments.createMap().also {
      it.putString(
        DEVICE_LOGGER_NOTIFI_JS_EVENT_TYPE,
        DEVICE_LOGGER_EVENT_APP_ENTER_FOREGROUND
      )
      it.putInt(
        DEVICE_LOGGER_NOTIFI_JS_EVENT_VALUE,
        AppState.OnForeground.state
      )
    }

    getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(DEVICE_LOGGER_NOTIFI_JS_EVENT, appOnForegroundInfoChangeBody)
  }

  /**
   * The process ON_STOP arrives a short time after the last activity stops, not on every activity
   * switch.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun appOnBackground() {
    deviceInfo.appState = AppState.OnBackground.state

    val appOnBackgroundInfoChangeBody: WritableMap = Arguments.createMap().also {
      it.putString(
        DEVICE_LOGGER_NOTIFI_JS_EVENT_TYPE,
        DEVICE_LOGGER_EVENT_APP_ENTER_BACKGROUND
      )
      it.putInt(
        DEVICE_LOGGER_NOTIFI_JS_EVENT_VALUE,
        AppState.OnBackground.state
      )
    }

    getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(DEVICE_LOGGER_NOTIFI_JS_EVENT, appOnBackgroundInfoChangeBody)
  }

  fun checkListTimeCrashExit(): Boolean {

    // A missing key reads as 0.
    val lastCrashInfo =
      getReactApplicationContext()
        .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        .getInt(SP_CRASH_EXIT_INFO_KEY, SendFlag.False.sendValue)
    deviceInfo.lastLaunchCrashed = lastCrashInfo

    // Any nonzero value counts as a crash. The raw int is copied as is, so a stored 2 also reaches
    // JS as 2.
    return (lastCrashInfo != SendFlag.False.sendValue)
  }

  fun checkListTimeUserVoluntaryExit() {
    val lastVoluntaryExitInfo =
      getReactApplicationContext()
        .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        .getString(SP_VOLUNTARY_EXIT_INFO_KEY, "")
    // An empty value means no marker was ever saved, and it is treated like a pause marker: killed
    // by user.
    if (lastVoluntaryExitInfo!!.isEmpty() || lastVoluntaryExitInfo == VoluntaryExitType.OnPause.typeStr) {
      deviceInfo.killedByUser = SendFlag.Ture.sendValue
    } else {
      deviceInfo.killedByUser = SendFlag.False.sendValue
    }
  }

  override fun getName(): String {
    // The module name the JS side uses to look up this module.
    return "BKLDeviceLoggerModule"
  }

  /**
   * Set in init. The !! there makes construction throw if getIntance returns null.
   */
  private var crashHandler: CrashHandler

  // 检测是否为被用户杀死
  init {

    // The vals and the receiver's targets must all be assigned here, before the field uses later
    // in this block.
    updateAlarmManager =
      getReactApplicationContext().getSystemService(Context.ALARM_SERVICE) as? AlarmManager

    val intent = Intent(getReactApplicationContext(), UpdateDeviceInfoReciver::class.java)
    intent.action = ACTION_UPDATE_NATIVE_INFO

    // Both PendingIntents use request code 0 and the same receiver class. Their different actions
    // keep them distinct, because PendingIntent matching compares the intent action.
    updateAlarmIntent = PendingIntent.getBroadcast(getReactApplicationContext(), 0, intent, 0)

    notifiJsUploadDeviceInfoAlarmManager =
      getReactApplicationContext().getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    val notifiJsIntent =
      Intent(getReactApplicationContext(), UpdateDeviceInfoReciver::class.java)
    notifiJsIntent.action = ACTION_NOTIFI_JS_UPLOAD

    sendNotifiToJsUpdateAlarmIntent =
      PendingIntent.getBroadcast(getReactApplicationContext(), 0, notifiJsIntent, 0)

    // Without this call, onHostResume, onHostPause and onHostDestroy would never run.
    reactContext.addLifecycleEventListener(this)

    // 检测是否有崩溃日志
    crashHandler = CrashHandler.getIntance(getReactApplicationContext())!!

    // 杀死相关日志
    if (checkListTimeCrashExit()) {
      // A crash takes precedence: a launch that ended in a crash is never also reported as killed
      // by user.
      deviceInfo.killedByUser = SendFlag.False.sendValue
    } else {
      checkListTimeUserVoluntaryExit()
    }

    // Battery is not read here, because deviceInfoModule is set only later, in
    // initAndroidDeviceModel.
    getWifiLevelAndStore()
    getNetworkType()

    // Registered last, after the stored state is filled in. onHostDestroy unregisters it, and
    // onHostResume registers it again.
    EventBus.getDefault().register(this)

  }

  companion object {

    /**
     * The two actions tell UpdateDeviceInfoReciver which alarm fired.
     */
    const val ACTION_NOTIFI_JS_UPLOAD = "valrevio.devicelogger.intent.action.NOTIFI_JS_UPLOAD"

    const val ACTION_UPDATE_NATIVE_INFO = "valrevio.devicelogger.intent.action.UPDATE_NATIVE_INFO"

    /**
     * One preferences file holds both the pause/resume marker and the crash flag.
     */
    const val SP_NAME = "react-native-device-logger"
    const val SP_CRASH_EXIT_INFO_KEY = "crash_exit_info"
    const val SP_VOLUNTARY_EXIT_INFO_KEY = "voluntary_exit_info"

    // 设备状态key
    const val DEVICE_LOGGER_STATE_PLATFORM = "cn.valnevel.deviceLogger.state.platform"
    const val DEVICE_LOGGER_STATE_KILLED_BY_USER = "cn.valnevel.deviceLogger.state.killedByUser"
    const val DEVICE_LOGGER_STATE_BATTERY_LEVEL = "cn.valnevel.deviceLogger.state.batteryLevel"
    const val DEVICE_LOGGER_STATE_APP_STATE = "cn.valnevel.deviceLogger.state.appState"
    const val DEVICE_LOGGER_STATE_LAST_LAUNCH_CRASHED = "cn.valnevel.deviceLogger.state.lastLaunchCrashed"
    const val DEVICE_LOGGER_STATE_WIFI_RSSI = "cn.valnevel.deviceLogger.state.wifiRssi"
    const val DEVICE_LOGGER_STATE_NETWORK_CONNECTION_TYPE = "cn.valnevel.deviceLogger.state.networkConnectionType"

    /**
     * Event name for the empty upload signal emitted on each DeviceInfoEvent.
     */
    const val DEVICE_LOGGER_EVENT_NOTIFI_JS_TO_UPLOAD = "cn.valnevel.deviceLogger.notification.interval"
    const val DEVICE_LOGGER_EVENT_WIFI_CHANGE = "cn.valnevel.deviceLogger.event.wifiRssi"
    const val DEVICE_LOGGER_EVENT_NET_TYPE_CHANGE =
      "cn.valnevel.deviceLogger.event.networkConnectionType"
    const val DEVICE_LOGGER_EVENT_APP_ENTER_FOREGROUND =
      "cn.valnevel.deviceLogger.event.enterForeground"
    const val DEVICE_LOGGER_EVENT_APP_ENTER_BACKGROUND =
      "cn.valnevel.deviceLogger.event.enterBackground"


    /**
     * One event name carries every change event. The bodyType key names the kind, and the
     * bodyValue key holds the new value.
     */
    const val DEVICE_LOGGER_NOTIFI_JS_EVENT = "cn.valnevel.deviceLogger.notification.event"
    const val DEVICE_LOGGER_NOTIFI_JS_EVENT_TYPE = "cn.valnevel.deviceLogger.notification.event.bodyType"
    const val DEVICE_LOGGER_NOTIFI_JS_EVENT_VALUE = "cn.valnevel.deviceLogger.notification.event.bodyValue"

  }
}
