/*
 * Holds timing statistics for one named execution: the call count and the total, minimum and
 * maximum milliseconds, plus five text labels. Setters store null labels as empty strings and
 * round times to two decimals before their range checks. toString renders a colon-joined line and
 * toCSV a semicolon-separated row, both with an average computed at render time. setMaxMS checks
 * against the current minimum and setMinMS against the current maximum, and a new object starts
 * with both at 0. So setMaxMS must come before setMinMS whenever the minimum will be above zero.
 */
package cl.mivavel.lib.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@XmlRootElement(name = "execStats")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExecStats implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Labels are never stored as null through the setters, so toString and toCSV can test isEmpty
     * and append them without null checks.
     */
    @XmlElement(name = "metaName")
    private String metaName = "";
    public String getMetaName() {
        return metaName;
    }
    public void setMetaName(String metaName) {
        this.metaName = metaName == null ? "" : metaName;
    }

    @XmlElement(name = "statsType")
    private String statsType = "";    
    public String getStatsType() {
        return statsType;
    }
    public void setStatsType(String statsType) {
        this.statsType = statsType == null ? "" : statsType;
    }

    @XmlElement(name = "statsName")
    private String statsName = "";
    public String getStatsName() {
        return statsName;
    }
    public void setStatsName(String statsName) {
        this.statsName = statsName == null ? "" : statsName;
    }

    @XmlElement(name = "serverName")
    private String serverName = "";    
    public String getServerName() {
        return serverName;
    }
    public void setServerName(String serverName) {
        this.serverName = serverName == null ? "" : serverName;
    }

    @XmlElement(name = "execName")
    private String execName = "";
    public String getExecName() {
        return execName;
    }
    public void setExecName(String execName) {
        this.execName = execName == null ? "" : execName;
    }

    @XmlElement(name = "executions")
    private int executions;
    public int getExecutions() {
        return executions;
    }
    public void setExecutions(int executions) {
        if (executions < 0)
            throw new IllegalArgumentException("executions is negative");
        this.executions = executions;
    }

    @XmlElement(name = "timeMS")
    private double timeMS;
    public double getTimeMS() {
        return timeMS;
    }
    public void setTimeMS(double timeMS) {
        // The check runs on the rounded value, so -0.004 rounds to 0 and is accepted, while -0.006
        // rounds to -0.01 and is rejected.
        if ((timeMS = roundTwoDecimals(timeMS)) < 0)
            throw new IllegalArgumentException("totalTime is negative");
        this.timeMS = timeMS;
    }

    @XmlElement(name = "maxMS")
    private double maxMS;
    public double getMaxMS() {
        return maxMS;
    }
    public void setMaxMS(double maxMS) {
        // There is no separate negative check here. While minMS is 0 or above, any maximum below
        // zero fails this comparison.
        if ((maxMS = roundTwoDecimals(maxMS)) < minMS)
            throw new IllegalArgumentException("maxMS < minMS");
        this.maxMS = maxMS;
    }

    @XmlElement(name = "minMS")
    private double minMS;
    public double getMinMS() {
        return minMS;
    }
    public void setMinMS(double minMS) {
        if ((minMS = roundTwoDecimals(minMS)) < 0)
            throw new IllegalArgumentException("minMS is negative");
        // For example, on a new object setMinMS(5) fails because maxMS is still 0, while
        // setMaxMS(10) followed by setMinMS(5) succeeds.
        if (minMS > maxMS)
            throw new IllegalArgumentException("minMS > maxMS");
        this.minMS = minMS;
    }

    @Override
    public String toString() {
        final int exe;
        // The average is the total divided by the call count, or 0 when the count is 0 to avoid
        // dividing by zero. For example, 10 ms over 3 calls gives 3.333…, which is printed as
        // 3.33.
        final double avg = (exe = executions) > 0 ? timeMS / exe : 0d;
        final StringBuilder sb = new StringBuilder(128);
        // An empty label is skipped along with its separator. When metaName is empty, the first
        // label present still gets a leading colon, so a statsType of "db" alone gives ":db:
        // Calls=…".
        if (!metaName.isEmpty())
            sb.append(metaName);
        if (!statsType.isEmpty())
            sb.append(':').append(statsType);
        if (!statsName.isEmpty())
            sb.append(':').append(statsName);
        if (!serverName.isEmpty())
            sb.append(':').append(serverName);
        if (!execName.isEmpty())
            sb.append(':').append(execName);
        sb.append(": Calls=").append(exe);
        sb.append(" TimeMS=").append(formatNumber(timeMS));
        sb.append(" AvgMS=").append(formatNumber(avg));
        sb.append(" MinMS=").append(formatNumber(minMS));
        sb.append(" MaxMS=").append(formatNumber(maxMS));
        return sb.toString();
    }

    public String toCSV() {
        final int exe;
        final double avg = (exe = executions) > 0 ? timeMS / exe : 0d;
        final StringBuilder sb = new StringBuilder(128);
        // Every column is written even when it is empty, which keeps ten fields in the same order
        // as the header written by ExecStatsList.toCSV.
        sb.append(metaName); // 0
        sb.append(';').append(statsType); // 1
        sb.append(';').append(statsName); // 2
        sb.append(';').append(serverName); // 3
        sb.append(';').append(execName); // 4
        sb.append(';').append(exe);
        sb.append(';').append(formatNumber(timeMS));
        sb.append(';').append(formatNumber(avg));
        sb.append(';').append(formatNumber(minMS));
        sb.append(';').append(formatNumber(maxMS));
        return sb.toString();
    }

    private static double roundTwoDecimals(double value) {
        // Scales by 100, rounds to a whole number and scales back, so 2.346 becomes 234.6, then
        // 235, then 2.35.
        return Math.round(value * 100d) / 100d;
    }

    private static String formatNumber(double value) {
        // DecimalFormat keeps internal state, so the shared instance is locked for each call. The
        // "0.##" pattern prints at most two decimals with a US dot and drops trailing zeros, so
        // 5.0 prints as "5" and 2.5 as "2.5".
        synchronized (decimalFormat) {
            return decimalFormat.format(value);
        }
    }
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
}
