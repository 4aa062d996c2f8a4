/*
 * Holds one chat message with its text, sender and attached file, and keeps the file's server
 * reference (bestand) in step with its local path on the device (bestandApp). Upload and download
 * hooks pick out their own transfer by comparing its identifier with these fields: before an image
 * is uploaded it is passed to the inherited resize overload, after an upload the local path
 * follows the uploaded file, and after a download the path is stored and saved. getDownloadBestand
 * builds a Download only while the message has a server file but no local path. Messages sort by
 * doorloopnummer, and dates are rendered relative to a reference time.
 */
package com.elrerel.schoolblogger.dataClasses;

import android.database.Cursor;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.download.Download;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;
import com.elrerel.upload.Upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Door middel van deze class wordt informatie over een chatgesprekbericht bijgehouden.
 */
public class ChatGesprekBericht extends BaseObject
{
	///// <editor-fold desc="Parameters voor class.">
	/** Method cache. */
	private static final HashMap<String, Method> methodCache = new HashMap<>(75);

	/**
	 * Creation time in seconds, shown by getTijdstip and compared with a reference time in
	 * getDatumVisueel.
	 */
	protected int aangemaakt_epoch;

	protected String bericht;

	/**
	 * Server-side file reference: sent as the "bestand" download parameter and matched against a
	 * Download's identifier, and when null or empty no download is built.
	 */
	protected String bestand;

	protected String bestand_extensie;

	protected String bestand_grootte;

	protected String bestand_map;

	protected String bestand_naam;

	protected String bestand_type;

	/**
	 * Sequence number of the message, used as the sort key by compareTo.
	 */
	protected int doorloopnummer;

	/**
	 * Local path of the attachment on the device, where null or empty means the file is not stored
	 * locally yet.
	 */
	protected String bestandApp;

	/**
	 * Reported as 0 or 1 by getExternOpgeslagen and as a boolean by isExternOpgeslagen.
	 */
	protected boolean externOpgeslagen;

	protected int verstuurd_door_id;

	protected String verstuurd_door_naam;

	protected String verstuurd_door_soort;

	/**
	 * Deletion flag, where only the exact value "j" makes isVerwijderd return true.
	 */
	protected String verwijderd;

	public ChatGesprekBericht()
	{
		// Uses "veldid" as the identifier field.
		super("veldid");
	}

	public ChatGesprekBericht(Object primaryKeyValue, boolean retrieveDataDirectly)
	{
		super(primaryKeyValue, retrieveDataDirectly);
	}

	// Cursor constructor
	public ChatGesprekBericht(Cursor pCur)
	{
		super(pCur);
	}

	// Zodat je andere id kan meegeven
	public ChatGesprekBericht(Object primaryKeyValue, String identifierField, boolean retrieveDataDirectly)
	{
		super(primaryKeyValue, identifierField, retrieveDataDirectly);
	}

	public ChatGesprekBericht(Cursor pCur, String identifierField)
	{
		super(pCur, identifierField);
	}

	public ChatGesprekBericht(JSONObject pJsObj)
	{
		super(pJsObj);
	}

	public ChatGesprekBericht(JSONObject pJsObj, String identifierField)
	{
		super(pJsObj, identifierField);
	}

	public ChatGesprekBericht(String pIdentifierField)
	{
		super(pIdentifierField);
	}
	///// </editor-fold>

	///// <editor-fold desc="Standaard methodes BaseObject">
	/**
	 * Default comparator voor BaseObject, voor performance redenen 1x
	 * @param    other    BaseObject
	 * @return    Int
	 */
	public int compareTo(BaseObject other)
	{
		// Sorts ascending by doorloopnummer, for example 7 against 3 gives 4, so 3 comes first;
		// other must be a ChatGesprekBericht or the cast throws ClassCastException.
		return getDoorloopnummer() - ((ChatGesprekBericht) other).getDoorloopnummer();
	}

	/** Voegt methods toe die moeten worden gecached voor performance redenen */
	protected void addMethodToCache(String key, Method m)
	{
		// The cache is static, so all instances of this class share one map of reflected methods.
		if (methodCache != null)
		{
			methodCache.put(key, m);
		}
	}

	/** Haalt gecachte method op */
	protected Method getMethodViaCache(String key)
	{
		return methodCache != null ? methodCache.get(key) : null;
	}

	/**
	 * Method wordt opgeroepen voordat er een file wordt upgeload
	 * @param    pUpload    Upload
	 */
	public void processFileBeforeUpload(Upload pUpload)
	{
		// Reacts only to the Upload whose identifier equals this message's local path.
		if (pUpload != null && pUpload.getIdentifier().equals(bestandApp))
		{
			// Only images are processed, and the arguments are passed unchanged to the inherited
			// overload, while other file types are uploaded as they are.
			if (bestand_type != null && !bestand_type.isEmpty() && bestand_type.equals("afbeelding"))
			{
				processFileBeforeUpload(pUpload, bestandApp, "", 1280, 0, false);
			}
		}
	}

	/**
	 * When a file is uploaded, the file is changed by this method
	 * @param    pUpload    Upload
	 */
	public void handleUploadedFile(Upload pUpload)
	{
		if (pUpload != null && pUpload.getIdentifier().equals(bestandApp))
		{
			// Points the local path at the file the Upload actually sends; unlike
			// handleDownloadedFile, nothing is saved to the database here.
			bestandApp = pUpload.getFileToBeUploaded().getAbsolutePath();
		}
	}

	/**
	 * If a file is downloaded the database is updated by this method
	 * @param    pDownload    Download
	 */
	public void handleDownloadedFile(Download pDownload)
	{
		// Matched on the server reference, not the local path, because getDownloadBestand creates
		// downloads only while bestandApp is empty.
		if (pDownload != null && pDownload.getIdentifier().equals(bestand))
		{
			bestandApp = pDownload.getFileNameAndDirectory();
			// Persists the new local path so it is kept in the database, which makes later
			// getDownloadBestand calls return null.
			saveDataToDatabase();
		}
	}

	/** Removes the object */
	public void objectIsBeingRemoved(boolean pRemoveChildObjects)
	{
		if (pRemoveChildObjects)
		{
			// Runs before the superclass handles the removal, and stores whatever removeFile
			// returns as the new local path.
			bestandApp = removeFile(bestandApp);
		}

		super.objectIsBeingRemoved(pRemoveChildObjects);
	}
	///// </editor-fold>

	///// <editor-fold desc="Standaard methodes ChatGesprekBericht">
	public void copyFileFromChatGesprekBericht(ChatGesprekBericht pChatGesprekBericht, boolean pMoveFile)
	{
		if (pChatGesprekBericht != null)
		{
			File bronBestand, doelBestand;
			// Source is the other message's local copy of the file.
			bronBestand = new File(pChatGesprekBericht.getBestandApp());
			// Target lives in the BaseModel base directory under this message's default file name.
			doelBestand = new File(BaseModel.getAbsolutePath() + "/" + getDefaultFileName());
			// If the target already exists, nothing happens and bestandApp keeps its current
			// value.
			if (!doelBestand.exists())
			{
				if (pMoveFile)
				{
					// A move depends on renameTo, and when it returns false this message's path
					// stays unchanged.
					if (bronBestand.renameTo(doelBestand))
					{
						setBestandApp(doelBestand.getAbsolutePath());
					}
				}
				else
				{
					// The copy goes in 1024-byte chunks, and try-with-resources closes both
					// streams even when an exception is thrown.
					try (InputStream in = new FileInputStream(bronBestand); OutputStream out = new FileOutputStream(doelBestand))
					{
						byte[] buf = new byte[1024];
						int len;
						// read returns -1 at end of stream, which ends the loop.
						while ((len = in.read(buf)) > 0)
						{
							out.write(buf, 0, len);
						}

						// The path is set only after the whole file has been written.
						setBestandApp(doelBestand.getAbsolutePath());
					}
					catch (IOException e)
					{
						// Kopiëren mislukt; bestandApp blijft ongewijzigd. A partial copy is removed,
						// so a later call does not take it for the finished file and skip.
						doelBestand.delete();
					}
				}
			}
		}
	}

	public int getAangemaakt_epoch()
	{
		return aangemaakt_epoch;
	}

	public String getBericht()
	{
		return bericht;
	}

	public String getBestand()
	{
		return bestand;
	}

	public String getBestandApp()
	{
		return bestandApp;
	}

	public String getBestand_extensie()
	{
		return bestand_extensie;
	}

	public String getBestand_map()
	{
		return bestand_map;
	}

	public String getBestand_naam()
	{
		// When no name is stored, a generic name is made from the file type; for any other type,
		// null or empty is returned as stored.
		if ((bestand_naam == null || bestand_naam.isEmpty()))
		{
			if (this.isAfbeelding())
			{
				return "Afbeelding.jpg";
			}
			else if (this.isBestand())
			{
				// For example, extension "pdf" gives "Bestand.pdf".
				return "Bestand." + bestand_extensie;
			}
		}

		return bestand_naam;
	}

	public String getBestand_grootte()
	{
		return bestand_grootte;
	}

	public String getBestand_type()
	{
		return bestand_type;
	}

	public int getBestandIcoon()
	{
		// Maps each known type to its file icon, and any type not listed returns 0.
		switch (bestand_type)
		{
			case "excel":
				return R.drawable.fileicon_excel;

			case "power_point":
				return R.drawable.fileicon_powerpoint;

			case "afbeelding":
				return R.drawable.fileicon_image;

			case "pdf":
				return R.drawable.fileicon_pdf;

			case "word":
				return R.drawable.fileicon_word;
		}

		return 0;
	}

	/**
	 * Haalt de tekst (date) op die wordt weergegeven in een chatgesprek
	 * @return String
	 */
	public String getDatumVisueel(int pDatum)
	{
		String datumVisueel;

		// Difference in seconds between the reference time and the creation time.
		int verschil = pDatum - aangemaakt_epoch;

		// A difference of zero or less, which includes a creation time later than pDatum, shows
		// "vandaag".
		if (verschil <= 0)
		{
			datumVisueel = SchoolpraatBloggerModel.getStringFromResources(R.string.vandaag);
		}
		else if (verschil < 1 * 24 * 60 * 60)
		{
			datumVisueel = SchoolpraatBloggerModel.getStringFromResources(R.string.gisteren);
		}
		else if (verschil < 6 * 24 * 60 * 60)
		{
			datumVisueel = SchoolpraatBloggerModel.getDagVanEpoch(aangemaakt_epoch);
		}
		else
		{
			// Older messages show day and date, joined with ",".
			datumVisueel = SchoolpraatBloggerModel.getDagEnDatumVanDatumString(aangemaakt_epoch, ",");
		}

		return datumVisueel;
	}

	public int getDoorloopnummer()
	{
		return doorloopnummer;
	}

	public Download getDownloadBestand()
	{
		// Returns null when there is no server file, or when a local path is already set.
		if (bestand == null || bestand.isEmpty() || (bestandApp != null && !bestandApp.isEmpty()))
		{
			return null;
		}
		else
		{
			// The request carries the folder, the file reference, the conversation id from
			// getKindid and the message id from getVeldid.
			HashMap<String, Object> extraParameters = new HashMap<>(4);
			extraParameters.put("map", bestand_map);
			extraParameters.put("bestand", bestand);
			extraParameters.put("gesprek_id", getKindid());
			extraParameters.put("bericht_id", getVeldid());

			// The download is saved under getDefaultFileName, and the server file reference serves
			// as its identifier, which handleDownloadedFile later matches.
			return new Download(getDefaultFileName(), this.getClass().toString(), "GET_CHAT_GESPREK_BERICHT_BESTAND", extraParameters, bestand, this);
		}
	}

	public int getExternOpgeslagen()
	{
		return externOpgeslagen ? 1 : 0;
	}

	/**
	 * Haalt de tijd op die wordt weergegeven in een chatgesprek
	 * @return String
	 */
	public String getTijdstip()
	{
		return SchoolpraatBloggerModel.getHIDatumVanEpoch(aangemaakt_epoch);
	}

	public int getVerstuurd_door_id()
	{
		return verstuurd_door_id;
	}

	public String getVerstuurd_door_naam()
	{
		return verstuurd_door_naam;
	}

	public String getVerstuurd_door_soort()
	{
		return verstuurd_door_soort;
	}

	public String getVerwijderd()
	{
		return verwijderd;
	}

	public boolean isAfbeelding()
	{
		return bestand_type != null && bestand_type.equals("afbeelding");
	}

	public boolean isBestand()
	{
		// These four types match the document types that setBestand_typeViaExtension sets and that
		// getBestandIcoon maps to an icon.
		return bestand_type != null &&
		       (bestand_type.equals("excel") || bestand_type.equals("pdf") || bestand_type.equals("power_point") || bestand_type.equals(
				"word"));
	}

	public boolean isExternOpgeslagen()
	{
		return externOpgeslagen;
	}

	public void setBestandApp(String bestandApp)
	{
		this.bestandApp = bestandApp;
	}

	public boolean isFileAvailable()
	{
		// True only when a path is set and it refers to an existing regular file.
		return (bestandApp != null && !bestandApp.isEmpty() && new File(bestandApp).isFile());
	}

	public boolean isVerwijderd()
	{
		return verwijderd != null && verwijderd.equals("j");
	}

	/**
	 * Zet bestand_type op basis van bestand_extensie
	 */
	public void setBestand_typeViaExtension()
	{
		// For example, "docx" gives "word"; an unknown, null or empty extension leaves
		// bestand_type unchanged.
		if (bestand_extensie != null && !bestand_extensie.isEmpty())
		{
			switch (bestand_extensie)
			{
				case "doc":
				case "docx":
					setBestand_type("word");
					break;

				case "pdf":
					setBestand_type("pdf");
					break;

				case "ppt":
				case "pptx":
					setBestand_type("power_point");
					break;

				case "xls":
				case "xlsx":
					setBestand_type("excel");
					break;
			}
		}
	}

	public void setAangemaakt_epoch(int aangemaakt_epoch)
	{
		this.aangemaakt_epoch = aangemaakt_epoch;
	}

	public void setBericht(String bericht)
	{
		this.bericht = bericht;
	}

	public void setBestand(String bestand)
	{
		this.bestand = bestand;
	}

	public void setBestand_extensie(String bestand_extensie)
	{
		this.bestand_extensie = bestand_extensie;
	}

	public void setBestand_grootte(String bestand_grootte)
	{
		this.bestand_grootte = bestand_grootte;
	}

	public void setBestand_naam(String bestand_naam)
	{
		this.bestand_naam = bestand_naam;
	}

	public void setBestand_map(String bestand_map)
	{
		this.bestand_map = bestand_map;
	}

	public void setBestand_type(String bestand_type)
	{
		this.bestand_type = bestand_type;
	}

	public void setDoorloopnummer(int doorloopnummer)
	{
		this.doorloopnummer = doorloopnummer;
	}

	public void setExternOpgeslagen(boolean externOpgeslagen)
	{
		this.externOpgeslagen = externOpgeslagen;
	}

	public void setVerstuurd_door_id(int verstuurd_door_id)
	{
		this.verstuurd_door_id = verstuurd_door_id;
	}

	public void setVerstuurd_door_naam(String verstuurd_door_naam)
	{
		this.verstuurd_door_naam = verstuurd_door_naam;
	}

	public void setVerstuurd_door_soort(String verstuurd_door_soort)
	{
		this.verstuurd_door_soort = verstuurd_door_soort;
	}

	public void setVerwijderd(String verwijderd)
	{
		this.verwijderd = verwijderd;
	}
	///// </editor-fold>
}
