// Stand-in for the gateway library's work modes.
package com.transsion.gateway;

public enum WorkMode {
    MODE_TEST, MODE_PRE, MODE_ONLINE
}
