/*
 * Wraps one define string and derives its bare symbol name; equality compares the raw text with
 * another CDefine or a plain String.
 */
package fr.ac6.mcu.ide.core;

public class CDefine {

	public static String ELEMENT_NAME = "CDefine";
	private static String CDEFINE_SYMBOL = "-D";

	private String cDefine;

	public CDefine() {

	}

	public CDefine(String cDef) {
		this();
		setcDefine(cDef);
	}

	public String getcDefine() {
		return cDefine;
	}

	public void setcDefine(String cDefine) {
		this.cDefine = cDefine;
	}

	public String getDefineValue() {
		// Keeps the text after the first "-D" and turns dashes into underscores: "-DA-B" gives
		// "A_B".
		return getcDefine().substring(getcDefine().indexOf(CDEFINE_SYMBOL) + 2).replace("-", "_");  //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String toString() {
		return "Cdefine value : " + getcDefine();
	}

	@Override
	public boolean equals(Object obj) {
		// A String argument is compared directly with the stored define text.
		if (obj instanceof CDefine) {
			return cDefine.equals(((CDefine)obj).getcDefine());
		} else if (obj instanceof String) {
			return cDefine.equals((String)obj );
		} else {
			return false;
		}
	}
}
