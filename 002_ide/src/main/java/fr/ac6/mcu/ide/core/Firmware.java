package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.utils.files.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Firmware implements ICDefined {

	private static final String STM32CUBE_FW_BRAND_PREFIX = "STM32Cube_FW_"; //$NON-NLS-1$
	
	public enum TagFormat {
		SCRIPT,
		UI
	}

	public enum Type {
		/**
		 * text is the key fromString matches case-insensitively; buildSymbol is the symbol
		 * returned by getBuildSymbol.
		 */
		STD_PERIPH_LIB("stdperiph", "USE_STDPERIPH_DRIVER"), //$NON-NLS-1$ //$NON-NLS-2$
		HAL_LIB("hal", "USE_HAL_DRIVER"); //$NON-NLS-1$ //$NON-NLS-2$

		private final String text;
		private final String buildSymbol;

		private Type(String text, String buildSymbol) {
			this.text = text;
			this.buildSymbol = buildSymbol;
		}
		
		public String toString() {
			return(text);
		}

		/**
		 * Null or unknown text gives null, e.g. "HAL" gives HAL_LIB and "cmsis" gives null.
		 */
		public static Type fromString(String text) {
			if (text != null) {
				for (Type type : Type.values()) {
					if (text.equalsIgnoreCase(type.text)) {
						return type;
					}
				}
			}
			return null;
		}
		
		public String getBuildSymbol() {
			return(buildSymbol);
		}
	}

	public static String ELEMENT_NAME = "firmware"; //$NON-NLS-1$
	public static String NAME = "name"; //$NON-NLS-1$
	public static String RELEASE_FILE = "url"; //$NON-NLS-1$
	public static String RELEASE_MD5 = "urlMd5"; //$NON-NLS-1$
	public static String PATCH_FILE = "patch"; //$NON-NLS-1$
	public static String PATCH_MD5 = "patchMd5"; //$NON-NLS-1$
	public static String CDEFINES = "CDefines"; //$NON-NLS-1$
	public static String TYPE = "type"; //$NON-NLS-1$

	private String name;
	private Type type;
	private ArrayList<CDefine> listCDefines;
	private String releaseZipFileName;
	private String releaseZipFileMd5;
	private String patchZipFileName;
	private String pacthZipFileMd5;

	public Firmware() {
		super();
		listCDefines = new ArrayList<CDefine>();
	}
	
	public Firmware(String name, Type type) {
		this();
		setName(name);
		setType(type);
	}
	
	/**
	 * Copies every field, but the CDefine list is the parent's own list, so edits through either
	 * firmware show in both.
	 */
	public Firmware(Firmware parent) {
		setName(parent.getName());
		setType(parent.getType());
		setRelease(parent.getRelease());
		setPatch(parent.getPatch());
		setReleaseMd5(parent.getReleaseMd5());
		setPatchMd5(parent.getPatchMd5());
		setListCDefines(parent.getListCDefines());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getBrandName() {
		return getBrandName(true);
	}
	
	public String getBrandName(boolean includeReleasetag) {
		if (getName() != null && (!getName().isEmpty())) {
			Matcher matcher = Pattern.compile("^\\s*FW\\.([^\\.]+)\\.").matcher(getName());
			if (matcher.find()) {
				String firmwareBrandedName = STM32CUBE_FW_BRAND_PREFIX + matcher.group(1);
				if (includeReleasetag)
					return firmwareBrandedName + "_V" + getLastTag(TagFormat.UI);
				else
					return firmwareBrandedName;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getRelease() {
		return releaseZipFileName;
	}

	public void setRelease(String releaseZipFileName) {
		this.releaseZipFileName = releaseZipFileName;
	}

	public String getReleaseMd5() {
		return releaseZipFileMd5;
	}

	public void setReleaseMd5(String md5) {
		this.releaseZipFileMd5 = md5;
	}

	public String getPatch() {
		return patchZipFileName;
	}

	public void setPatch(String patchZipFileName) {
		this.patchZipFileName = patchZipFileName;
	}
	
	/**
	 * An empty patch string still counts as a patch here, but getPatchFileName then yields null,
	 * so getLastTag returns null.
	 */
	public boolean hasPatch() {
		if (patchZipFileName != null) {
			return true;
		} else {
			return false;
		}
	}


	public String getPatchMd5() {
		return pacthZipFileMd5;
	}

	public void setPatchMd5(String md5) {
		this.pacthZipFileMd5 = md5;
	}

	@Override
	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	@Override
	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}
	
	/**
	 * Returns the list of C/C++ symbol defined by the firmware.
	 * @return
	 */
	public List<String> getSymbols() {
		// Builds a new list of define values in the same order as the CDefine list.
		ArrayList<String> symbolList = new ArrayList<String>();
		for (CDefine cdef : getListCDefines()) {
			symbolList.add(cdef.getDefineValue());
		}
		return symbolList;
	}

	/**
	 * Return the core firmware file name
	 * @return Filename string of the core firmware zip file
	 */
	public String getReleaseFileName() {
	    // A null or empty release location gives null; anything else is passed through
	    // FileUtils.getFileName.
	    if (getRelease() != null && !getRelease().isEmpty()) {
	        return FileUtils.getFileName(getRelease());
	    } else {
	        return null;
	    }
	}
	
	/**
     * Return the patch file name
	 * @return Filename string of the latest firmware patch zip file, if any
	 */
	public String getPatchFileName() {
        if (getPatch() != null && !getPatch().isEmpty()) {
            return FileUtils.getFileName(getPatch());
        } else {
            return null;
        }
	}
	
	/**
	 * Hashes the same four fields that equals compares, so equal firmwares hash alike; MD5s and
	 * defines are left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((patchZipFileName == null) ? 0 : patchZipFileName.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((releaseZipFileName == null) ? 0 : releaseZipFileName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Firmware))
			return false;
		Firmware other = (Firmware) obj;
		if (type != other.type)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (patchZipFileName == null) {
			if (other.patchZipFileName != null)
				return false;
		} else if (!patchZipFileName.equals(other.patchZipFileName))
			return false;
		if (releaseZipFileName == null) {
			if (other.releaseZipFileName != null)
				return false;
		} else if (!releaseZipFileName.equals(other.releaseZipFileName))
			return false;
		return true;
	}
	
	/**
	 * Calls find() once, so it needs a fresh matcher. Group 1 is major, 2 is minor, 3 is one digit
	 * and 4 is any suffix. For a HAL base release the third part is forced to "0": "1.25.3" shows
	 * as "1.25.0" or "v1250". A patch tag or StdPeriph type keeps it, giving "1.25.3" or "v1253".
	 * No match gives null.
	 */
	private String formatTag(TagFormat format, Matcher tagMatcher, boolean isPatchTag) {
		if (tagMatcher.find()) {
			if (format.equals(TagFormat.UI)) {
                //ex : 1.8.5
				return tagMatcher.group(1) + "." + tagMatcher.group(2) + "." + ((isPatchTag || this.getType().equals(Type.STD_PERIPH_LIB))?tagMatcher.group(3):"0") + tagMatcher.group(4);
            } else if (format.equals(TagFormat.SCRIPT)) {
                //ex : v185
				return "v" + tagMatcher.group(1) + tagMatcher.group(2) + ((isPatchTag || this.getType().equals(Type.STD_PERIPH_LIB))?tagMatcher.group(3):"0") + tagMatcher.group(4);
            }
		}
		return null;
	}
	
	private String getTag(TagFormat format, boolean isPatchTag) {
        if (getName() != null && !getName().isEmpty()) {
            // The name takes priority whenever it is set, even for patch tags, and the same name
            // then gives both the base and the patch tag.
            Matcher matcher = Pattern.compile("^\\s*FW\\.[^\\.]+\\.(\\d+)\\.(\\d+)\\.(\\d)(\\S*)\\s*$").matcher(getName());
            return formatTag(format, matcher, isPatchTag);
        } else if (getReleaseFileName() != null) {
        	if (!isPatchTag) {
        		// For "STM32Cube_FW_F4_V1250.zip" the greedy minor group backs off one digit,
        		// giving 1, 25, 0 and an empty suffix.
        		Matcher matcher = Pattern.compile("^\\s*\\S+_[vV](\\d)(\\d+)(\\d)(\\S*)\\.zip\\s*$").matcher(getReleaseFileName());
				return formatTag(format, matcher, isPatchTag);
        	} else if (getPatchFileName() != null) {
				Matcher matcher = Pattern.compile("^\\s*\\S+_[vV](\\d)(\\d+)(\\d)(\\S*)\\.zip\\s*$").matcher(getPatchFileName());
				return formatTag(format, matcher, isPatchTag);
			}
        }
        return null;
    }
    
    private String getBaseReleaseTag(TagFormat format) {
    	return getTag(format, false);
    }
    
    private String getPatchTag(TagFormat format) {
    	if (getPatchFileName() != null) {
        	return getTag(format, true);
        }
    	return null;
    }
    
    /**
     * A set patch location always selects the patch tag, even when that tag turns out null.
     */
    public String getLastTag(TagFormat format) {
    	if (hasPatch()) {
    		return getPatchTag(format);
    	} else {
    		return getBaseReleaseTag(format);
    	}
    }

}
