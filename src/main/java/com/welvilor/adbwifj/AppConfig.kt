/*
 * Shared constants for the QQ group key, the local broadcast action and the stored ADB-on flag,
 * readable anywhere but settable only here.
 */
package com.welvilor.adbwifj

class AppConfig {
    companion object ConfigAccessor {
        var qqGroupKey = "YOUR_QQ_GROUP_KEY"
            private set
        var action = "com.welvilor.adbwifj.action"
            private set
        var activeKey = "isActive"
            private set
    }
}
