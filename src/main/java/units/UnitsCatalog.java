/*
 * Builds a nested options descriptor of unit symbols for a units setting, from presentations that
 * are fixed in static initializers. Each nested holder class creates its keys, wraps each key in a
 * NumericPresentation with its category, measurement system and symbol placement, and files the
 * resulting lists in a TreeMap keyed by measurement system; that map is shared state, returned by
 * reference. buildOptions combines a placement map with unitOptions, which walks every
 * UnitCategory, fetches the matching holder's map and hands it to putCategory. putCategory
 * flattens each system's list to symbol-to-resource-id pairs, so only the key and resource id of
 * each presentation reach the result. No call order is required, because each holder fills its map
 * during its own class initialization on first access.
 */
package units;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.EnumKeyValue;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;

import app.json.ColumnObjectMapper;

import units.UnitsSetting.MeasurementSystem;
import units.UnitsSetting.SymbolPosition;
import units.UnitsSetting.UnitCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members and is abstract, so it is used through its static methods and nested
 * holders rather than through instances.
 */
public abstract class UnitsCatalog {

	protected static final Logger logger = LoggerFactory.getLogger(UnitsCatalog.class);

	private static DefaultStore store = new DefaultStore();

	public static final class DefaultStore extends ColumnObjectMapper {
	}

	/**
	 * Packs one unit category into the given options.
	 * 
	 * @param category
	 *            Category of units.
	 * @param options
	 *            Binder with data to be made available by {@link #buildOptions()} method when called.
	 * @param systemPresentations
	 *            {@link NumericPresentation} units packed into so called measurement {@link UnitsSetting.MeasurementSystem systems}.
	 */
	public static void putCategory(UnitCategory category, Map options, Map systemPresentations) {

		// The map is raw, so each entry must have a MeasurementSystem key and a List of
		// NumericPresentation as its value; anything else fails with a ClassCastException at the
		// casts below. An empty map still stores an empty category map under the category's value.
		Set<Map.Entry> entries = systemPresentations.entrySet();
		// Keyed by system label, such as "imperial" or "metric"; it is a HashMap, so the order of
		// systems is not kept in the output.
		Map<String, Map<String, String>> categories = new HashMap<String, Map<String, String>>();

		for (Map.Entry entry : entries) {
			// A fresh map per system keeps the symbols of different systems apart, so the weight
			// symbol "t" can map to "ton" under imperial and to "tonne" under metric without
			// clashing.
			Map<String, String> systems = new HashMap<String, String>();
			MeasurementSystem system = (MeasurementSystem) entry.getKey();
			List<NumericPresentation> presentations = (List<NumericPresentation>) entry.getValue();
			for (NumericPresentation presentation : presentations) {
				String resourceId = presentation.getEnumKeyValue().getResourceId();
				// Keyed by symbol and valued by resource id; placement, category and system are
				// not carried over. If two presentations in one list share a symbol, the later one
				// in the list wins. For the general category, for example, "%" maps to "percent"
				// and "#" maps to "index".
				systems.put(presentation.getEnumKeyValue().getKey(), resourceId);
			}
			// Worked result for weight: {"imperial":
			// {"t":"ton","st":"stone","lb":"pound","oz":"ounce"}, "metric":
			// {"t":"tonne","kg":"kilogram","g":"gram"}}.
			categories.put(system.value(), systems);
		}
		// Putting the same category twice replaces the earlier entry rather than merging the two
		// sets of systems.
		options.put(category.value(), categories);
	}

	/**
	 * @return Options descriptor with symbol placements and units per category.
	 */
	public static Map buildOptions() {

		// TreeMap sorts keys in natural String order, so "UnitOptions" comes before "placement",
		// because uppercase letters sort before lowercase ones.
		Map<String, Object> options = new TreeMap<String, Object>();
		options.put("placement", placementOptions());
		options.put("UnitOptions", unitOptions());
		return options;
	}

	/**
	 * @return Units symbol placement options descriptor.
	 */
	private static Object placementOptions() {

		// Passes both SymbolPosition constants, so the result is
		// {"leading":"leading","trailing":"trailing"} as long as the names and labels stay equal.
		return toValueMap(SymbolPosition.values());
	}

	/**
	 * Loads units catalogues per unit category/units system.
	 * 
	 * @return Descriptor of the units keyed by category.
	 */
	private static Map unitOptions() {

		// The String keys from category.value() are sorted here, giving the order currency,
		// general, length, volume, weight regardless of the enum's declaration order.
		Map options = new TreeMap();

		for (UnitCategory category : UnitsSetting.UnitCategory.values()) {
			// Each case passes the constant matching its branch together with that category's
			// holder, so each category is tied to exactly one holder class.
			switch (category) {
			case general:
				// Calling getPresentations is the first access to the holder class. That access
				// runs its static initializers, which fill its presentations map before the map is
				// read.
				putCategory(UnitCategory.general, options, GeneralUnits.getPresentations());
				break;
			case length:
				putCategory(UnitCategory.length, options, LengthUnits.getPresentations());
				break;
			case weight:
				putCategory(UnitCategory.weight, options, WeightUnits.getPresentations());
				break;
			case volume:
				putCategory(UnitCategory.volume, options, VolumeUnits.getPresentations());
				break;
			case currency:
				putCategory(UnitCategory.currency, options, CurrencyUnits.getPresentations());
				break;

			// A category without a case here is skipped and gets no entry in the result; every
			// constant currently declared has a case.
			default:
				break;
			}
		}
		return options;
	}

	/**
	 * Binds named values to HashMap with name for key and value for value.
	 * 
	 * @param values
	 *            Values to be bound.
	 * @return Key-value map of the enumeration values.
	 */
	private static Object toValueMap(SymbolPosition[] values) {

		// Keyed by the enum constant's name and valued by its label from value().
		Map<String, String> map = new HashMap<String, String>();
		for (SymbolPosition value : values) {
			map.put(value.name(), value.value());
		}
		return map;
	}

	/** Definitions of general units. */
	public abstract static class GeneralUnits {

		/** Stores already assembled presentations classified per systems. */
		private static final Map presentations = new TreeMap();

		/**
		 * Each key pairs a resource id with the symbol stored as its key. The static block right
		 * after each declaration sets both values before any presentation below uses the key.
		 */
		private static final EnumKeyValue itemsKey = new EnumKeyValue();
		static {
			itemsKey.setResourceId("items");
			itemsKey.setKey("items");
		}
		private static final EnumKeyValue tokensKey = new EnumKeyValue();
		static {
			tokensKey.setResourceId("tokens");
			tokensKey.setKey("tokens");
		}
		private static final EnumKeyValue percentKey = new EnumKeyValue();
		static {
			percentKey.setResourceId("percent");
			percentKey.setKey("%");
		}
		private static final EnumKeyValue countKey = new EnumKeyValue();
		static {
			countKey.setResourceId("count");
			countKey.setKey("count");
		}
		private static final EnumKeyValue indexKey = new EnumKeyValue();
		static {
			indexKey.setResourceId("index");
			indexKey.setKey("#");
		}

		public static final NumericPresentation itemsPresentation;
		public static final NumericPresentation tokensPresentation;
		public static final NumericPresentation percentPresentation;
		public static final NumericPresentation countPresentation;
		public static final NumericPresentation indexPresentation;
		static {
			// Static blocks run in textual order, so this block must stay below the key
			// declarations it reads; moving it above them is an illegal forward reference at
			// compile time.
			List<NumericPresentation> s = new ArrayList<NumericPresentation>();
			UnitCategory c = UnitCategory.general;
			// All general units share the none system, so getPresentations returns a map with a
			// single entry.
			MeasurementSystem ms = MeasurementSystem.none;
			SymbolPosition sp = SymbolPosition.trailing;
			itemsPresentation = new NumericPresentation(c, ms, itemsKey, sp);
			s.add(itemsPresentation);
			tokensPresentation = new NumericPresentation(c, ms, tokensKey, sp);
			s.add(tokensPresentation);
			percentPresentation = new NumericPresentation(c, ms, percentKey, sp);
			s.add(percentPresentation);
			countPresentation = new NumericPresentation(c, ms, countKey, sp);
			s.add(countPresentation);
			// Only this presentation uses leading placement; all the other general units trail the
			// number.
			indexPresentation = new NumericPresentation(c, ms, indexKey, SymbolPosition.leading);
			s.add(indexPresentation);

			// The presentations map is declared at the top of the class, so it already exists when
			// this put runs; declaring it below this block would not compile.
			presentations.put(ms, s);
		}

		/**
		 * @return Units presentations stored classified per measurement systems.
		 */
		public static Map getPresentations() {

			// Returns the shared map itself, not a copy, so any change made by a caller shows up
			// in every later buildOptions result.
			return presentations;
		}
	}

	/**
	 * Currency presentations, all in the single iso4217 system and all with trailing placement.
	 */
	public abstract static class CurrencyUnits {

		/** Stores already assembled presentations classified per systems. */
		private static final Map presentations = new TreeMap();

		private static final EnumKeyValue gbpKey = new EnumKeyValue();
		static {
			gbpKey.setResourceId("GBP");
			gbpKey.setKey("GBP");
		}
		private static final EnumKeyValue audKey = new EnumKeyValue();
		static {
			audKey.setResourceId("AUD");
			audKey.setKey("AUD");
		}
		private static final EnumKeyValue usdKey = new EnumKeyValue();
		static {
			usdKey.setResourceId("USD");
			usdKey.setKey("USD");
		}
		private static final EnumKeyValue eurKey = new EnumKeyValue();
		static {
			eurKey.setResourceId("EUR");
			eurKey.setKey("EUR");
		}
		private static final EnumKeyValue chfKey = new EnumKeyValue();
		static {
			chfKey.setResourceId("CHF");
			chfKey.setKey("CHF");
		}
		private static final EnumKeyValue rubKey = new EnumKeyValue();
		static {
			rubKey.setResourceId("RUB");
			rubKey.setKey("RUB");
		}
		private static final EnumKeyValue plnKey = new EnumKeyValue();
		static {
			plnKey.setResourceId("PLN");
			plnKey.setKey("PLN");
		}
		private static final EnumKeyValue ronKey = new EnumKeyValue();
		static {
			ronKey.setResourceId("RON");
			ronKey.setKey("RON");
		}
		private static final EnumKeyValue hrkKey = new EnumKeyValue();
		static {
			hrkKey.setResourceId("HRK");
			hrkKey.setKey("HRK");
		}
		private static final EnumKeyValue czkKey = new EnumKeyValue();
		static {
			czkKey.setResourceId("CZK");
			czkKey.setKey("CZK");
		}
		private static final EnumKeyValue dkkKey = new EnumKeyValue();
		static {
			dkkKey.setResourceId("DKK");
			dkkKey.setKey("DKK");
		}
		private static final EnumKeyValue nokKey = new EnumKeyValue();
		static {
			nokKey.setResourceId("NOK");
			nokKey.setKey("NOK");
		}

		public static final NumericPresentation gbpPresentation;
		public static final NumericPresentation eurPresentation;
		public static final NumericPresentation audPresentation;
		public static final NumericPresentation usdPresentation;
		public static final NumericPresentation chfPresentation;
		public static final NumericPresentation rubPresentation;

		public static final NumericPresentation plnPresentation;
		public static final NumericPresentation ronPresentation;
		public static final NumericPresentation hrkPresentation;
		public static final NumericPresentation czkPresentation;
		public static final NumericPresentation dkkPresentation;
		public static final NumericPresentation nokPresentation;

		static {
			List<NumericPresentation> s = new ArrayList<NumericPresentation>();

			UnitCategory c = UnitCategory.currency;
			// Every code uses the same string as both resource id and symbol, so the output pairs
			// each code with itself, for example "GBP" with "GBP".
			MeasurementSystem ms = MeasurementSystem.iso4217;
			SymbolPosition sp = SymbolPosition.trailing;
			gbpPresentation = new NumericPresentation(c, ms, gbpKey, sp);
			s.add(gbpPresentation);
			eurPresentation = new NumericPresentation(c, ms, eurKey, sp);
			s.add(eurPresentation);
			audPresentation = new NumericPresentation(c, ms, audKey, sp);
			s.add(audPresentation);
			usdPresentation = new NumericPresentation(c, ms, usdKey, sp);
			s.add(usdPresentation);
			chfPresentation = new NumericPresentation(c, ms, chfKey, sp);
			s.add(chfPresentation);
			rubPresentation = new NumericPresentation(c, ms, rubKey, sp);
			s.add(rubPresentation);

			plnPresentation = new NumericPresentation(c, ms, plnKey, sp);
			s.add(plnPresentation);
			ronPresentation = new NumericPresentation(c, ms, ronKey, sp);
			s.add(ronPresentation);
			hrkPresentation = new NumericPresentation(c, ms, hrkKey, sp);
			s.add(hrkPresentation);
			czkPresentation = new NumericPresentation(c, ms, czkKey, sp);
			s.add(czkPresentation);
			dkkPresentation = new NumericPresentation(c, ms, dkkKey, sp);
			s.add(dkkPresentation);
			nokPresentation = new NumericPresentation(c, ms, nokKey, sp);
			s.add(nokPresentation);

			// The map gets one entry only: iso4217, mapped to the twelve presentations in the
			// order they were added.
			presentations.put(ms, s);
		}

		/**
		 * @return Units presentations stored classified per measurement systems.
		 */
		public static Map getPresentations() {

			return presentations;
		}
	}

	/**
	 * Weight presentations split into an imperial list and a metric list, each built by its own
	 * static block placed after its own keys.
	 */
	public abstract static class WeightUnits {

		/** Stores already assembled presentations classified per systems. */
		private static final Map presentations = new TreeMap();

		// Units of weight imperial system keys definition.
		private static final EnumKeyValue tonKey = new EnumKeyValue();
		static {
			tonKey.setResourceId("ton");
			// The symbol "t" is reused by tonneKey in the metric list; the two do not collide,
			// because putCategory builds a separate map per system.
			tonKey.setKey("t");
		}
		private static final EnumKeyValue stoneKey = new EnumKeyValue();
		static {
			stoneKey.setResourceId("stone");
			stoneKey.setKey("st");
		}
		private static final EnumKeyValue poundKey = new EnumKeyValue();
		static {
			poundKey.setResourceId("pound");
			poundKey.setKey("lb");
		}
		private static final EnumKeyValue ounceKey = new EnumKeyValue();
		static {
			ounceKey.setResourceId("ounce");
			ounceKey.setKey("oz");
		}

		public static final NumericPresentation tonPresentation;
		public static final NumericPresentation stonePresentation;
		public static final NumericPresentation poundPresentation;
		public static final NumericPresentation ouncePresentation;

		static {
			List<NumericPresentation> s = new ArrayList<NumericPresentation>();

			// Imperial system presentations.
			UnitCategory c = UnitCategory.weight;
			MeasurementSystem ms = MeasurementSystem.imperial;
			SymbolPosition sp = SymbolPosition.trailing;
			tonPresentation = new NumericPresentation(c, ms, tonKey, sp);
			s.add(tonPresentation);
			stonePresentation = new NumericPresentation(c, ms, stoneKey, sp);
			s.add(stonePresentation);
			poundPresentation = new NumericPresentation(c, ms, poundKey, sp);
			s.add(poundPresentation);
			ouncePresentation = new NumericPresentation(c, ms, ounceKey, sp);
			s.add(ouncePresentation);

			// The TreeMap orders its enum keys by declaration order, so imperial is iterated
			// before metric when putCategory walks this map.
			presentations.put(ms, s);
		}

		// Units of weight metric system keys definition.
		private static final EnumKeyValue tonneKey = new EnumKeyValue();
		static {
			tonneKey.setResourceId("tonne");
			tonneKey.setKey("t");
		}
		private static final EnumKeyValue kilogramKey = new EnumKeyValue();
		static {
			kilogramKey.setResourceId("kilogram");
			kilogramKey.setKey("kg");
		}
		private static final EnumKeyValue gramKey = new EnumKeyValue();
		static {
			gramKey.setResourceId("gram");
			gramKey.setKey("g");
		}

		public static final NumericPresentation tonnePresentation;
		public static final NumericPresentation kilogramPresentation;
		public static final NumericPresentation gramPresentation;

		static {
			// A new list, separate from the imperial one, so the two systems share no entries.
			List<NumericPresentation> s = new ArrayList<NumericPresentation>();

			UnitCategory c = UnitCategory.weight;
			MeasurementSystem ms = MeasurementSystem.metric;
			SymbolPosition sp = SymbolPosition.trailing;
			tonnePresentation = new NumericPresentation(c, ms, tonneKey, sp);
			s.add(tonnePresentation);
			kilogramPresentation = new NumericPresentation(c, ms, kilogramKey, sp);
			s.add(kilogramPresentation);
			gramPresentation = new NumericPresentation(c, ms, gramKey, sp);
			s.add(gramPresentation);

			// Uses the metric constant as a second key; putting under imperial again would replace
			// the imperial list.
			presentations.put(ms, s);
		}

		/**
		 * @return Units presentations stored classified per measurement systems.
		 */
		public static Map getPresentations() {

			return presentations;
		}

	}

	/**
	 * Length presentations in imperial and metric lists, following the same two-block layout as
	 * the weight holder.
	 */
	public abstract static class LengthUnits {

		/** Stores all already assembled presentations classified per systems. */
		private static final Map presentations = new TreeMap();

		// Imperial keys definition.
		private static final EnumKeyValue mileKey = new EnumKeyValue();
		static {
			mileKey.setResourceId("mile");
			mileKey.setKey("mi");
		}
		private static final EnumKeyValue furlongKey = new EnumKeyValue();
		static {
			furlongKey.setResourceId("furlong");
			furlongKey.setKey("fur");
		}
		private static final EnumKeyValue yardKey = new EnumKeyValue();
		static {
			yardKey.setResourceId("yard");
			yardKey.setKey("yd");
		}
		private static final EnumKeyValue footKey = new EnumKeyValue();
		static {
			footKey.setResourceId("foot");
			footKey.setKey("ft");
		}
		private static final EnumKeyValue inchKey = new EnumKeyValue();
		static {
			inchKey.setResourceId("inch");
			inchKey.setKey("in");
		}
		private static final EnumKeyValue thousandKey = new EnumKeyValue();
		static {
			thousandKey.setResourceId("thousand");
			thousandKey.setKey("th");
		}

		// Imperial presentations definition.
		public static final NumericPresentation milePresentation;
		public static final NumericPresentation furlongPresentation;
		public static final NumericPresentation yardPresentation;
		public static final NumericPresentation footPresentation;
		public static final NumericPresentation inchPresentation;
		public static final NumericPresentation thousandPresentation;

		static {
			List<NumericPresentation> s = new ArrayList<NumericPresentation>();

			// Imperial system presentations.
			UnitCategory c = UnitCategory.length;
			MeasurementSystem ms = MeasurementSystem.imperial;
			SymbolPosition sp = SymbolPosition.trailing;
			milePresentation = new NumericPresentation(c, ms, mileKey, sp);
			s.add(milePresentation);
			furlongPresentation = new NumericPresentation(c, ms, furlongKey, sp);
			s.add(furlongPresentation);
			yardPresentation = new NumericPresentation(c, ms, yardKey, sp);
			s.add(yardPresentation);
			footPresentation = new NumericPresentation(c, ms, footKey, sp);
			s.add(footPresentation);
			inchPresentation = new NumericPresentation(c, ms, inchKey, sp);
			s.add(inchPresentation);
			thousandPresentation = new NumericPresentation(c, ms, thousandKey, sp);
			s.add(thousandPresentation);

			presentations.put(ms, s);
		}

		// Metric keys definition.
		private static final EnumKeyValue kilometreKey = new EnumKeyValue();
		static {
			kilometreKey.setResourceId("kilometre");
			kilometreKey.setKey("km");
		}
		private static final EnumKeyValue metreKey = new EnumKeyValue();
		static {
			metreKey.setResourceId("metre");
			metreKey.setKey("m");
		}
		private static final EnumKeyValue decimetreKey = new EnumKeyValue();
		static {
			decimetreKey.setResourceId("decimetre");
			decimetreKey.setKey("dm");
		}
		private static final EnumKeyValue centimetreKey = new EnumKeyValue();
		static {
			centimetreKey.setResourceId("centimetre");
			centimetreKey.setKey("cm");
		}
		private static final EnumKeyValue millimetreKey = new EnumKeyValue();
		static {
			millimetreKey.setResourceId("millimetre");
			millimetreKey.setKey("mm");
		}
		private static final EnumKeyValue micrometreKey = new EnumKeyValue();
		static {
			micrometreKey.setResourceId("micrometre");
			micrometreKey.setKey("um");
		}

		// Metric presentations definition.
		public static final NumericPresentation kilometrePresentation;
		public static final NumericPresentation metrePresentation;
		public static final NumericPresentation decimetrePresentation;
		public static final NumericPresentation centimetrePresentation;
		public static final NumericPresentation millimetrePresentation;
		public static final NumericPresentation micrometrePresentation;

		static {
			List<NumericPresentation> s = new ArrayList<NumericPresentation>();

			// Metric systems presentations.
			UnitCategory c = UnitCategory.length;
			MeasurementSystem ms = MeasurementSystem.metric;
			SymbolPosition sp = SymbolPosition.trailing;
			kilometrePresentation = new NumericPresentation(c, ms, kilometreKey, sp);
			s.add(kilometrePresentation);
			metrePresentation = new NumericPresentation(c, ms, metreKey, sp);
			s.add(metrePresentation);
			decimetrePresentation = new NumericPresentation(c, ms, decimetreKey, sp);
			s.add(decimetrePresentation);
			centimetrePresentation = new NumericPresentation(c, ms, centimetreKey, sp);
			s.add(centimetrePresentation);
			millimetrePresentation = new NumericPresentation(c, ms, millimetreKey, sp);
			s.add(millimetrePresentation);
			micrometrePresentation = new NumericPresentation(c, ms, micrometreKey, sp);
			s.add(micrometrePresentation);

			// Second entry of this holder's map. Each system key must be put only once, or its
			// earlier list is lost.
			presentations.put(ms, s);
		}

		/**
		 * @return Units presentations stored classified per measurement systems.
		 */
		public static Map getPresentations() {

			return presentations;
		}
	}

	/**
	 * Volume presentations in imperial and metric lists, built the same way as the length and
	 * weight holders.
	 */
	public abstract static class VolumeUnits {

		/** Stores already assembled presentations classified per systems. */
		private static final Map presentations = new TreeMap();

		// Imperial keys definition.
		private static final EnumKeyValue gallonKey = new EnumKeyValue();
		static {
			gallonKey.setResourceId("gallon");
			gallonKey.setKey("gal");
		}
		private static final EnumKeyValue quartKey = new EnumKeyValue();
		static {
			quartKey.setResourceId("quart");
			quartKey.setKey("qt");
		}
		private static final EnumKeyValue pintKey = new EnumKeyValue();
		static {
			pintKey.setResourceId("pint");
			pintKey.setKey("pt");
		}
		private static final EnumKeyValue gillKey = new EnumKeyValue();
		static {
			gillKey.setResourceId("gill");
			gillKey.setKey("gi");
		}
		private static final EnumKeyValue fluidOunceKey = new EnumKeyValue();
		static {
			fluidOunceKey.setResourceId("fluidOunce");
			// Symbols may contain spaces; putCategory uses "fl oz" unchanged as a map key.
			fluidOunceKey.setKey("fl oz");
		}

		// Imperial presentations definition.
		public static final NumericPresentation gallonPresentation;
		public static final NumericPresentation quartPresentation;
		public static final NumericPresentation pintPresentation;
		public static final NumericPresentation gillPresentation;
		public static final NumericPresentation fluidOuncePresentation;

		static {
			List<NumericPresentation> s = new ArrayList<NumericPresentation>();

			// Imperial system presentations.
			UnitCategory c = UnitCategory.volume;
			MeasurementSystem ms = MeasurementSystem.imperial;
			SymbolPosition sp = SymbolPosition.trailing;
			gallonPresentation = new NumericPresentation(c, ms, gallonKey, sp);
			s.add(gallonPresentation);
			quartPresentation = new NumericPresentation(c, ms, quartKey, sp);
			s.add(quartPresentation);
			pintPresentation = new NumericPresentation(c, ms, pintKey, sp);
			s.add(pintPresentation);
			gillPresentation = new NumericPresentation(c, ms, gillKey, sp);
			s.add(gillPresentation);
			fluidOuncePresentation = new NumericPresentation(c, ms, fluidOunceKey, sp);
			s.add(fluidOuncePresentation);

			presentations.put(ms, s);
		}

		// Metric keys definition.
		private static final EnumKeyValue hectolitreKey = new EnumKeyValue();
		static {
			hectolitreKey.setResourceId("hectolitre");
			// Symbols are case-sensitive strings, so "hL", "L" and "dL" keep their capitals as map
			// keys.
			hectolitreKey.setKey("hL");
		}
		private static final EnumKeyValue litreKey = new EnumKeyValue();
		static {
			litreKey.setResourceId("litre");
			litreKey.setKey("L");
		}
		private static final EnumKeyValue decilitreKey = new EnumKeyValue();
		static {
			decilitreKey.setResourceId("decilitre");
			decilitreKey.setKey("dL");
		}
		private static final EnumKeyValue millilitreKey = new EnumKeyValue();
		static {
			millilitreKey.setResourceId("millilitre");
			millilitreKey.setKey("mL");
		}
		private static final EnumKeyValue microlitreKey = new EnumKeyValue();
		static {
			microlitreKey.setResourceId("microlitre");
			microlitreKey.setKey("uL");
		}

		// Metric presentations definition.
		public static final NumericPresentation hectolitrePresentation;
		public static final NumericPresentation litrePresentation;
		public static final NumericPresentation decilitrePresentation;
		public static final NumericPresentation millilitrePresentation;
		public static final NumericPresentation microlitrePresentation;

		static {
			List<NumericPresentation> s = new ArrayList<NumericPresentation>();

			// Metric systems presentations.
			UnitCategory c = UnitCategory.volume;
			MeasurementSystem ms = MeasurementSystem.metric;
			SymbolPosition sp = SymbolPosition.trailing;
			hectolitrePresentation = new NumericPresentation(c, ms, hectolitreKey, sp);
			s.add(hectolitrePresentation);
			litrePresentation = new NumericPresentation(c, ms, litreKey, sp);
			s.add(litrePresentation);
			decilitrePresentation = new NumericPresentation(c, ms, decilitreKey, sp);
			s.add(decilitrePresentation);
			millilitrePresentation = new NumericPresentation(c, ms, millilitreKey, sp);
			s.add(millilitrePresentation);
			microlitrePresentation = new NumericPresentation(c, ms, microlitreKey, sp);
			s.add(microlitrePresentation);

			// After this block the map holds two entries, imperial and metric, with five
			// presentations each.
			presentations.put(ms, s);
		}

		/**
		 * @return Units presentations stored classified per measurement systems.
		 */
		public static Map getPresentations() {

			// Returns the map by reference; it holds both systems once class initialization has
			// finished.
			return presentations;
		}

	}

}
