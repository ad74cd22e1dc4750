/*
 * Builds the history list from files on disk. Every regular file in the document storage directory
 * becomes a HistoryElement typed by its MIME type. When loadTimeStamp is set, timestamp files from
 * the timestamps folder are added through getTimestampedFiles. The combined list is sorted newest
 * first by each file's last-modified time, so every element must carry its File.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.HistoryElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class HistoryUtil {
    private static final String LOG_TAG = HistoryUtil.class.getCanonicalName();

    public static List<HistoryElement> loadLocalFiles(Context ctx, boolean loadTimeStamp) {
        Logger.debug(LOG_TAG, "loadFiles");

        List<HistoryElement> documents = new ArrayList<>();

        // listFiles returns null when the directory is missing or unreadable, which leaves the
        // document part of the list empty.
        File[] files = new File(String.valueOf(FileUtils.getDocumentStorageDir(ctx))).listFiles();

        if (files != null) {
            for (File file : Arrays.asList(files)) {
                if (file.isDirectory()) {
                    continue;
                }

                Date modifiedTime = new Date(file.lastModified());
                Constants.Type fileType;
                switch (FileUtils.getMimeType(file)) {
                    case "application/pdf":
                        fileType = Constants.Type.PDF;
                        break;
                    case "text/xml":
                        fileType = Constants.Type.XML;
                        break;
                    // Any MIME type other than PDF or XML is filed as P7M.
                    default:
                        //return P7M by default
                        fileType = Constants.Type.P7M;
                }

                HistoryElement element = new HistoryElement(fileType, file.getName(), modifiedTime);
                element.setFile(file);

                documents.add(element);
            }
        }

        if (loadTimeStamp) {
            File timestampsFolder = FileUtils.getTimestampsStorageFolder(ctx);
            documents.addAll(getTimestampedFiles(timestampsFolder));
        }

        if (documents.size() > 0) {
            // Newer files sort first and equal times compare as 0. Collections.sort is stable, so
            // ties keep their insertion order, with documents ahead of timestamps. Times are read
            // again from the file system during the sort.
            Collections.sort(documents, new Comparator<HistoryElement>() {
                @Override
                public int compare(HistoryElement o1, HistoryElement o2) {
                    if (o1.getFile().lastModified() == o2.getFile().lastModified()) {
                        return 0;
                    }
                    return (o1.getFile().lastModified() > o2.getFile().lastModified()) ? -1 : 1;
                }
            });
        }

        return documents;
    }

    /**
     * Keeps only files whose extension names a Constants.Type that isTimestampType accepts. Types
     * listed in TIMESTAMPS_DETATCHED are kept only when the file at the same path without the
     * extension exists, and that path is recorded as the parent. Otherwise the file is left out of
     * the result.
     */
    private static List<HistoryElement> getTimestampedFiles(File folder) {
        List<HistoryElement> documents = new ArrayList<>();
        List<String> needFilePathCheck = new ArrayList<>();

        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : Arrays.asList(files)) {
                if (file.isDirectory()) {
                    continue;
                }

                Date modifiedTime = new Date(file.lastModified());

                String fileType = FileUtils.getFileExtension(file.getPath());

                if (!fileType.isEmpty()) {
                    if (fileType.startsWith(".")) {
                        // The extension is handled with or without its leading dot, so both forms
                        // give the same name after upper-casing.
                        fileType = fileType.substring(1);
                    }

                    try {
                        // An extension with no matching constant makes valueOf throw
                        // IllegalArgumentException. The stack trace is printed and that file is
                        // skipped.
                        Constants.Type targetType = Constants.Type.valueOf(fileType.toUpperCase());
                        if (targetType.isTimestampType()) {
                            HistoryElement element = new HistoryElement(
                                    targetType, file.getName(), modifiedTime
                            );
                            element.setFile(file);

                            if (Constants.TIMESTAMPS_DETATCHED.contains(targetType.name().toUpperCase())) {
                                String parentPath = FileUtils.getFilePathWithoutExtension(file.getPath());
                                if (FileUtils.checkFileExists(new File(parentPath))) {
                                    element.setParentFilePath(parentPath);
                                    documents.add(element);
                                } else {
                                    needFilePathCheck.add(parentPath);
                                    needFilePathCheck.add(file.getPath());
                                }
                            } else {
                                documents.add(element);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            }
        }

        return documents;
    }

}
