// Stand-in for the host agent's metric library: clock helpers.
package com.fenvetra.agent.metricgeneration.common;

import java.util.Date;

public final class ClockUtilsHelper {

    private ClockUtilsHelper() {
    }

    public static Date convertMilliSecondsToDate(long milliSeconds) {
        return new Date(milliSeconds);
    }
}
