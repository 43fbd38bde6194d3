/*
 * Groups the allowed text values of several enumerated SVD fields, one nested class per field, as
 * exact case-sensitive spellings. Each nested class only holds public static strings and has no
 * behaviour.
 */
package fr.ac6.mcu.ide.core.svd;

public class SVDConstants {

	//  FIELD :cpu.name
    // Specifies which Cortex-M* processor is integrated in the device.
    public static class CpuNameType {
        public static String CM0 = "CM0";
        public static String SC000 = "SC000";
        public static String CM3 = "CM3";
        public static String SC300 = "SC300";
        public static String CM4 = "CM4";
        public static String OTHER = "other";
    }

    // FIELD : access
    public static class AccessType {
        public static String READ_ONLY = "read-only";
        public static String WRITE_ONLY = "write-only";
        public static String READ_WRITE = "read-write";
        /**
         * Spelled in camel case, unlike the hyphenated values above; READ_WRITE_ONLY holds
         * "read-writeOnce".
         */
        public static String WRITE_ONCE = "writeOnce";
        public static String READ_WRITE_ONLY = "read-writeOnce";
    }

    // endian
    public static class EndianType {
        public static String LITTLE = "little";
        public static String BIG = "big";
        public static String SELECTABLE = "selectable";
        public static String OTHER = "other";
    }
	
	
	// field :  .modifiedWriteValues
	// Defines how a write access influences the bits in the field;
	public static class ModifiedWriteValuesType {
		public static String ONE_TO_CLEAR = "oneToClear";
		public static String ONE_TO_SET = "oneToSet";
		public static String ONE_TO_TOGGLE = "oneToToggle";
		public static String ZERO_TO_CLEAR = "zeroToClear";
		public static String ZERO_TO_SET = "zeroToSet";
		public static String ZERO_TO_TOGGLE = "zeroToToggle";
		/**
		 * CLEAR, SET and MODIFY reuse the same strings as ReadActionType, so a value alone does
		 * not tell which field it came from.
		 */
		public static String CLEAR = "clear";
		public static String SET = "set";
		public static String MODIFY = "modify";
	}



	// .readAction
	public static class ReadActionType {
		public static String CLEAR = "clear";
		public static String SET = "set";
		public static String MODIFY = "modify";
		public static String MODIFY_EXTERNAL = "modifyExternal";
    }	
	
	// usage
	public static class EnumUsageType {
		public static String READ = "read";
		public static String WRITE = "write";
		/**
		 * Same string as AccessType.READ_WRITE.
		 */
		public static String READ_WRITE = "read-write";
	}
}
