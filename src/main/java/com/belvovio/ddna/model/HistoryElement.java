package com.belvovio.ddna.model;

import com.belvovio.ddna.Constants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the history: a local file (signed, timestamped...) or a logged operation such as an
 * SSL client authentication.
 */
public class HistoryElement {
    private final Constants.Type type;
    private final String displayText;
    private final Date date;
    private File file;
    private String parentFilePath;

    public HistoryElement(Constants.Type type, String displayText, Date date) {
        this.type = type;
        this.displayText = displayText;
        this.date = date;
    }

    public Constants.Type getType() {
        return type;
    }

    public String getTypeName() {
        return type.name();
    }

    public String getDisplayText() {
        return displayText;
    }

    public Date getDate() {
        return date;
    }

    public String getDescriptionText() {
        return new SimpleDateFormat(Constants.NOTIFICATION_DATE_FORMAT, Locale.getDefault()).format(date);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getParentFilePath() {
        return parentFilePath;
    }

    public void setParentFilePath(String parentFilePath) {
        this.parentFilePath = parentFilePath;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HistoryElement)) return false;
        HistoryElement e = (HistoryElement) o;
        return type == e.type && date.getTime() == e.date.getTime()
                && (displayText == null ? e.displayText == null : displayText.equals(e.displayText));
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + Long.valueOf(date.getTime()).hashCode();
    }
}
