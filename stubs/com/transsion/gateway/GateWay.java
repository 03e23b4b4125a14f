// Stand-in for the gateway library: holds the work mode that the host app chooses.
package com.transsion.gateway;

public class GateWay {
    private static volatile WorkMode workMode = WorkMode.MODE_ONLINE;

    public static WorkMode getWorkMode() {
        return workMode;
    }

    public static void setWorkMode(WorkMode mode) {
        workMode = mode;
    }
}
