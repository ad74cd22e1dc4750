/*
 * Wraps a DigitSign timestamping action. The constructor sets the input, output, TSA URL and
 * optional credentials, policy OID and LTV, and make() runs the action. Each subclass only names
 * its format, which sets the output file's extension and decides whether the result is detached.
 * For detached formats, make() also copies the source file into the timestamps folder, so the
 * timestamp and the data it covers sit together, and getSourceFile() then returns the copy.
 */
package com.belvovio.ddna.timestamp.timestampers;

import android.content.Context;

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;

import java.io.File;

public abstract class TimeStamperMaker {
    private DigitSignAction timeStamper;
    private Context context;
    private String outputFile;
    private String sourceFile;

    public String getSourceFile() {
        return sourceFile;
    }

    public String getTimestampedFile() {
        return outputFile;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The context field must be assigned before generateOutputFilename runs, because that method
     * reads the storage folder through getContext(). getTimestampFormatName() is called here from
     * the base constructor, so overrides must not rely on subclass fields.
     */
    TimeStamperMaker(TimestampProviderModel provider, String inputFile, Context context) {
        timeStamper = DigitSign.getTimeStamper(context.getAssets());
        this.context = context;
        sourceFile = inputFile;
        outputFile = generateOutputFilename(inputFile, getTimestampFormatName());
        timeStamper.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE, inputFile);
        timeStamper.setOption(DigitSign.DIGITSIGN_OPT_OUTPUTFILE, outputFile);
        timeStamper.setOption(DigitSign.DIGITSIGN_OPT_TSA_URL, provider.getUrl());
        // Username, password and policy OID are passed only when they are non-null and non-empty,
        // so the library keeps its own settings otherwise; LTV is set only when it is enabled.
        if (provider.getUsername() != null && !provider.getUsername().isEmpty()) {
            timeStamper.setOption(DigitSign.DIGITSIGN_OPT_TSA_USERNAME, provider.getUsername());
        }
        if (provider.getPassword() != null && !provider.getPassword().isEmpty()) {
            timeStamper.setOption(DigitSign.DIGITSIGN_OPT_TSA_PASSWORD, provider.getPassword());
        }
        if (provider.getPolicyOid() != null && !provider.getPolicyOid().isEmpty()) {
            timeStamper.setOption(DigitSign.DIGITSIGN_OPT_TSA_OID, provider.getPolicyOid());
        }
        if (provider.getUseLTV()) {
            timeStamper.setOption(DigitSign.DIGITSIGN_OPT_LTV, true);
        }
    }

    /***
     * generates the filename for the timestamped file
     * The filename is 'original-file-name'.'time-stamp-format'
     * ex.: test.pdf.m7m
     * @return String - the timestamped file name
     */
    private String generateOutputFilename(String inputFile, String digitsignType) {
        File outputFile = new File(FileUtils.getTimestampsStorageFolder(getContext()), String.format("%s.%s", FileUtils.getFileNameAndExtensionOnly(inputFile), digitsignType.toLowerCase()));
        return outputFile.getAbsolutePath();
    }

    /**
     * Returns the library's result code, and a detached format copies the source only when that
     * code is zero. A failed copy yields -1, removes the output through FileUtils.removeDirectory
     * and clears both paths; an exception yields -1 but leaves both paths set.
     */
    public Long make() {
        long ret_val = timeStamper.doAction();
        if (ret_val == 0 && isDetached()) {
            File newFile = new File(FileUtils.getTimestampsStorageFolder(getContext()), FileUtils.getFileNameAndExtensionOnly(sourceFile));
            try {
                boolean copiedSuccessfully = FileUtils.copyFile(sourceFile, newFile.getPath());
                if (copiedSuccessfully) sourceFile = newFile.getPath();
                else {
                    ret_val = -1;
                    FileUtils.removeDirectory(new File(outputFile));
                    sourceFile = null;
                    outputFile = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ret_val = -1;
            }
        }
        return ret_val;
    }

    public boolean isDetached() {
        return Constants.TIMESTAMPS_DETATCHED.contains(getTimestampFormatName());
    }


    public abstract String getTimestampFormatName();
}
