// Stand-in for the ad service's SDK (not the real one): an ad the service has loaded.
package com.adsdk.sdk;

public class Ad {
}
