/*
 * Log event of type app_launch that adds no fields of its own.
 */
package com.obnoro.tvbrowser.event;

public class AppLaunchEvent extends LogEvent {

    @Override
    protected String getType() {
        return "app_launch";
    }
}
