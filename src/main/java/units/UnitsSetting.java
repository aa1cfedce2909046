package units;

import app.form.FormField;
import app.validation.setting.GeneralConstraint;
import enums.NamedValue;

/**
 * {@link GeneralConstraint Setting} of type "units".
 */
public class UnitsSetting extends GeneralConstraint {

	/**
	 * Creates a new units setting.
	 * 
	 * @param resourceId
	 *            The resource identification within the document.
	 * @param mandatory
	 *            Resource cannot be ignored.
	 * @param applicants
	 *            Fields this settings applies on.
	 */
	public UnitsSetting(String resourceId, boolean mandatory, FormField... applicants) {

		super(resourceId, mandatory, false, applicants);
	}

	@Override
	public String getType() {

		return "units";
	}

	/**
	 * Units type.
	 */
	public enum UnitCategory implements NamedValue {

		/**
		 * Labels equal the constant names and become the category keys in the UnitsCatalog
		 * options, so renaming a label changes that output.
		 */
		general("general"), currency("currency"), weight("weight"), volume("volume"), length("length");

		/** Human-readable label. */
		private final String label;

		private UnitCategory(String label) {

			this.label = label;
		}

		@Override
		public String value() {

			return label;
		}
	}

	/**
	 * Units symbol placement type.
	 */
	public enum SymbolPosition implements NamedValue {

		leading("leading"), trailing("trailing");

		/** Human-readable label. */
		private final String label;

		private SymbolPosition(String label) {

			this.label = label;
		}

		@Override
		public String value() {

			return label;
		}
	}

	/**
	 * Measurement system the units belong to.
	 */
	public enum MeasurementSystem implements NamedValue {

		/**
		 * Declaration order sets the order of the TreeMaps keyed by this enum in UnitsCatalog,
		 * since enums compare by ordinal.
		 */
		none("none"), imperial("imperial"), iso4217("iso4217"), metric("metric");

		/** Human-readable label. */
		private final String label;

		private MeasurementSystem(String label) {

			this.label = label;
		}

		@Override
		public String value() {

			return label;
		}
	}

}
