/*
 * Wraps a list of ExecStats, exposed as "statsList" to both JSON-B and JAXB, and renders it either
 * as newline-joined toString lines or as a CSV document with a header row. Both renderings return
 * an empty string when the list is null or empty.
 */
package cl.mivavel.lib.dto;

import jakarta.json.bind.annotation.JsonbProperty;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement(name = "execStatsList")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExecStatsList implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@JsonbProperty("statsList")
	@XmlElement(name = "statsList")
    private List<ExecStats> statsList;
    
    /**
     * Leaves the list null, so both renderings return "" until a list is set.
     */
    public ExecStatsList() {
        this(null);
    }

    public ExecStatsList(List<ExecStats> execStats) {
        setExecStats(execStats);
    }

    @JsonbProperty("statsList")
    public List<ExecStats> getExecStats() {
        return statsList;
    }

    @JsonbProperty("statsList")
    public void setExecStats(List<ExecStats> execStats) {
        // Stores the caller's list reference as given, so later changes to that list show up in
        // this object.
        this.statsList = execStats;
    }

    @Override
    public String toString() {
        List<ExecStats> l;
        if ((l = statsList) == null || l.isEmpty())
            return "";
        final StringBuilder sb = new StringBuilder(l.size() * 100);
        for (ExecStats es : l) {
        	// A newline goes only between entries, so the text has no trailing newline, unlike
        	// toCSV, which ends every row, header included, with the platform line separator.
        	if (sb.length() > 0)
               	sb.append('\n');
            sb.append(es.toString());
        }
        return sb.toString();
    }

    public String toCSV() {
        List<ExecStats> l;
        if ((l = statsList) == null || l.isEmpty())
            return "";
        final StringBuilder sb = new StringBuilder(l.size() * 100);
        // The column names follow the field order of ExecStats.toCSV, and Count holds the
        // executions value.
        sb.append("MetaServer;StatsType;StatsName;ServerName;ExecName;Count;TimeMS;AvgMS;MinMS;MaxMS");
        sb.append(System.lineSeparator());
        for (ExecStats es : l) {
            sb.append(es.toCSV());
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }
}
