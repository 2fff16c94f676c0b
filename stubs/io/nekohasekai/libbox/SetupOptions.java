// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Plain holder of the process-wide settings given to Libbox.setup, which only keeps them.
public final class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    private long logMaxLines;
    private boolean oomKillerEnabled;
    private boolean powerReportEnabled;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getWorkingPath() {
        return workingPath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public long getLogMaxLines() {
        return logMaxLines;
    }

    public void setLogMaxLines(long logMaxLines) {
        this.logMaxLines = logMaxLines;
    }

    public boolean getOomKillerEnabled() {
        return oomKillerEnabled;
    }

    public void setOomKillerEnabled(boolean oomKillerEnabled) {
        this.oomKillerEnabled = oomKillerEnabled;
    }

    public boolean getPowerReportEnabled() {
        return powerReportEnabled;
    }

    public void setPowerReportEnabled(boolean powerReportEnabled) {
        this.powerReportEnabled = powerReportEnabled;
    }
}
