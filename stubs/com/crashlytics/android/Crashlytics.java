// Stand-in for the Crashlytics Fabric kit: nothing is reported.
package com.crashlytics.android;

public class Crashlytics {
}
