/*
 * Stand-in for Apache Cordova's DroidGap, the older name of CordovaActivity.
 */
package org.apache.cordova;

public class DroidGap extends CordovaActivity {
}
