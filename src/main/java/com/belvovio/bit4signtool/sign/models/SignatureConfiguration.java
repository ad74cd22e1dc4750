/*
 * Holds what one signing run needs: the input file, output directory, signature type, PIN,
 * optional timestamp provider and, for PAdES, the placement of a visible signature. It also
 * receives back the path of the signed file. FileSigner and its subclasses read these values while
 * building signer options, and FileSigner writes signedFilePath once it has chosen the output
 * name. The nested types describe the visible PDF signature: GraphicSignatureInfo groups a
 * rectangle, a text-line model, an optional location and a page, and GraphicSignatureRect keeps
 * its corner and size as plain ints. Every class here implements Serializable, so the nested
 * values are serialized together with the object that owns them.
 */
package com.belvovio.bit4signtool.sign.models;

import android.graphics.Point;
import android.net.Uri;
import android.util.Size;

import com.belvovio.ddna.model.configuration.FileInfo;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;

import java.io.Serializable;
import java.util.Locale;

@SuppressWarnings("unused")
public class SignatureConfiguration implements Serializable {

	private FileInfo fileToSignPath; // Path of the file to be signed
	private String outputBasePath; // Path of the directory of the output file
	/**
	 * Stays null until FileSigner computes a unique output path during sign; read it after signing
	 * to find the signed file.
	 */
	private String signedFilePath;
	/**
	 * Defaults to CADES; if it is set to null, getSignatureTypeName returns null.
	 */
	private SignatureType type = SignatureType.CADES; // Type of signature
	private GraphicSignatureInfo graphicSignatureInfo; // Info of a PDF graphic signature (if required)
	private String pin; // PIN of the token containing the certificate to use for the signature
	private TimestampProviderModel timestampProviderModel; // Info for performing a timestamped signature
	/**
	 * When this is non-null, PAdESFileSigner sends it as the full image path instead of the image
	 * path taken from preferences.
	 */
	private String pdfFullImagePath;

	/**
	 * Parses the FileInfo path string into a Uri; fileToSignPath must be set first, or this call
	 * fails on null.
	 */
	public Uri getFileToSignPathAsUri() { return Uri.parse(fileToSignPath.getPath()); }

	public FileInfo getFileToSignPath() { return fileToSignPath; }

	public void setSignedFilePath(String signedFilePath) {
		this.signedFilePath = signedFilePath;
	}

	public String getSignedFilePath() {
		return signedFilePath;
	}

	public void setFileToSignPath(FileInfo fileToSignPath) { this.fileToSignPath = fileToSignPath; }

	public String getOutputBasePath() {
		return outputBasePath;
	}

	public void setOutputBasePath(String outputBasePath) {
		this.outputBasePath = outputBasePath;
	}

	public SignatureType getType() {
		return type;
	}

	public void setType(SignatureType type) {
		this.type = type;
	}

	public GraphicSignatureInfo getGraphicSignatureInfo() {
		return graphicSignatureInfo;
	}

	public void setGraphicSignatureInfo(
        GraphicSignatureInfo graphicSignatureInfo) {
		this.graphicSignatureInfo = graphicSignatureInfo;
	}

	/**
	 * Needs both a PAdES type and non-null graphic info, so graphic info set on a CAdES or XAdES
	 * configuration never turns on a visible signature.
	 */
	public boolean isGraphicSignatureEnabled() {
		return (SignatureType.PADES == this.type) && (this.graphicSignatureInfo != null);
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public TimestampProviderModel getTimestampProviderModel() {
		return timestampProviderModel;
	}

	public void setTimestampProviderModel(TimestampProviderModel timestampProviderModel) {
		this.timestampProviderModel = timestampProviderModel;
	}

	public String getPdfFullImagePath() {
		return pdfFullImagePath;
	}

	public void setPdfFullImagePath(String pdfFullImagePath) {
		this.pdfFullImagePath = pdfFullImagePath;
	}

	/**
	 * Builds a label from the enum name, plus "-T" when a timestamp provider is set: PADES with a
	 * provider gives "PADES-T", and CADES without one gives "CADES".
	 */
	public String getSignatureTypeName() {
	    if (getType() != null) {
    	    return String.format(
                 Locale.getDefault(),
                 "%s%s",
                 getType().name(),
                 (this.getTimestampProviderModel() != null) ? "-T" : ""
             );
    	}
    	return null;
    }

    public enum SignatureType {
		PADES,
		CADES,
		XADES
	}

	/// For placing a signature image in the PDF
	/// <br/> <b>Remember</b>: it is valid ONLY in case of PAdES
	public static class GraphicSignatureInfo implements Serializable {
		/**
		 * The rectangle and the lines model start non-null, so PAdESFileSigner can query them
		 * without null checks; geofenceInfo starts as null and page starts as 0.
		 */
		private GraphicSignatureRect signatureRect = new GraphicSignatureRect();
		private GraphicSignatureLinesModel graphicSignatureLinesModel = new GraphicSignatureLinesModel();
		private GeofenceInfo geofenceInfo;
		private int page; // Page number in the PDF

		public GraphicSignatureRect getSignatureRect() {
			return signatureRect;
		}

		public void setSignatureRect(
            GraphicSignatureRect signatureRect) {
			this.signatureRect = signatureRect;
		}

		public GeofenceInfo getGeofenceInfo() {
			return geofenceInfo;
		}

		public void setGeofenceInfo(GeofenceInfo geofenceInfo) {
			this.geofenceInfo = geofenceInfo;
		}

		public GraphicSignatureLinesModel getGraphicSignatureLinesModel() {
			return graphicSignatureLinesModel;
		}

		public void setGraphicSignatureLinesModel(
            GraphicSignatureLinesModel graphicSignatureLinesModel) {
			this.graphicSignatureLinesModel = graphicSignatureLinesModel;
		}

		public int getPage() {
			return page;
		}

		public void setPage(int page) {
			this.page = page;
		}
	}

	/// Rectangle containing the signature image in the PDF.
	public static class GraphicSignatureRect implements Serializable {
		private int x, y; // Bottom-left coordinates
		private int width, height; // Rectangle's width and height

		/**
		 * This package-private default is used by GraphicSignatureInfo and describes a zero-size
		 * rectangle at the origin.
		 */
		GraphicSignatureRect() {
			this.x = this.y = 0;
			this.width = this.height = 0;
		}

		public GraphicSignatureRect(Point bottomLeft, Size size) {
			this.x = bottomLeft.x;
			this.y = bottomLeft.y;
			this.width = size.getWidth();
			this.height = size.getHeight();
		}

		/**
		 * Returns a new Point on each call, so changing the returned object does not move the
		 * rectangle; use setBottomLeft to change it.
		 */
		public Point getBottomLeft() { return new Point(x, y); }

		public void setBottomLeft(Point bottomLeft) {
			this.x = bottomLeft.x;
			this.y = bottomLeft.y;
		}

		/**
		 * Also returns a fresh object; PAdESFileSigner reads its width and height as the size of
		 * the signature box.
		 */
		public Size getSize() { 
            return new Size(this.width, this.height); 
		}

		public void setSize(Size size) {
			this.width = size.getWidth();
			this.height = size.getHeight();
		}
	}

	/**
	 * Holds only the address text that PAdESFileSigner shows on the location line of the default
	 * signature lines.
	 */
	public static class GeofenceInfo implements Serializable {
		public GeofenceInfo(String address) {
			this.address = address;
		}

		private String address;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}
}
