package com.cyvevex.dp4mobile.common.model.config;

import android.util.Xml;

import com.cyvevex.dp4mobile.common.c.a.screens.LabelHolder;
import com.cyvevex.dp4mobile.common.c.a.screens.OnlineHelpScreen;
import com.cyvevex.dp4mobile.common.c.a.screens.StartupScreen;
import com.cyvevex.dp4mobile.common.config.ActionConfig;
import com.cyvevex.dp4mobile.common.config.SecureTransaction;
import com.cyvevex.dp4mobile.common.config.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;
import com.cyvevex.dp4mobile.common.core.config.activation.SlotReference;
import com.cyvevex.dp4mobile.common.core.config.messages.MessageTemplate;
import com.cyvevex.dp4mobile.common.exception.CodedException;
import com.cyvevex.dp4mobile.common.model.config.activation.FieldDescriptor;
import com.cyvevex.dp4mobile.common.model.config.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.model.config.activation.StandardActivationItem;
import com.cyvevex.dp4mobile.common.screens.AddInstanceScreen;
import com.cyvevex.dp4mobile.common.screens.BiometricFaceScreen;
import com.cyvevex.dp4mobile.common.screens.BiometricFingerprintScreen;
import com.cyvevex.dp4mobile.common.screens.ChangePasswordScreen;
import com.cyvevex.dp4mobile.common.screens.DeleteInstanceScreen;
import com.cyvevex.dp4mobile.common.screens.InstanceInfoScreen;
import com.cyvevex.dp4mobile.common.screens.LanguageScreen;
import com.cyvevex.dp4mobile.common.screens.OfflineSyncScreen;
import com.cyvevex.dp4mobile.common.screens.OnlineSyncScreen;
import com.cyvevex.dp4mobile.common.screens.ProviderInfoScreen;
import com.cyvevex.dp4mobile.common.screens.ReactivationSource;
import com.cyvevex.dp4mobile.common.screens.RenameInstanceScreen;
import com.cyvevex.dp4mobile.common.screens.SettingsScreen;
import com.cyvevex.dp4mobile.common.screens.TokenDerivationScreen;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Reads the configuration: the profiles (format below) and the colours of the profile and of the
 * static properties.
 */
public class ConfigParser {
	/*
	 * Profile format (assets/xml/<name>.xml and assets/xmldpplus/<name>.xml), read by parse():
	 * - The root element <Profile> is the ActivationProfile. Every other element names a part of
	 *   the object of its parent element: the part's class (<AppSettings> in <Profile>, <Branding>
	 *   in <AppSettings>) or, where the parent holds two parts of one class, the part's getter
	 *   without "get" (<ListConfig> and <DetailsConfig> of a TransactionDataSigning).
	 * - An element that names one of ITEMS below creates that item and appends it to the parent's
	 *   list (getItems, getEntries, getInstances, getMessages or getSlotList). In the
	 *   SettingsScreen the item's position is also stored through set<Kind>Index
	 *   (<LanguageScreen> -> setLanguageIndex).
	 * - An attribute sets a value through the setter of its name (index="1" -> setIndex(1)): text,
	 *   whole numbers and true/false. A colour (a getter of that name returning ActivationColor)
	 *   takes the forms of parseColor.
	 * - The children of an element naming an array (<DataFields> of an ActionConfig) are its
	 *   entries in order, whatever their names (<FieldSlot>).
	 * - <Text key="K" value="V"/>, <Error .../> and <Button .../> replace a text of the enclosing
	 *   screen, with language="fr" only the variant of that language; <Field key="K" label="L"
	 *   hint="H"/> replaces the label and hint of an input field the screen holds. Without a key,
	 *   <Button text="T"/> is the screen's entry in the list or menu that opens it. Each
	 *   <Line text="T"/> of a StartupScreen (an information page) is one line of its text.
	 * - The profile may declare entities in its DOCTYPE, e.g. the server address used in every
	 *   request URL: <!ENTITY server "http://127.0.0.1:8765"> and url="&server;/update".
	 * - Names are matched without regard to case. Texts come from the classes' defaults unless
	 *   replaced, so a profile needs only its structure and the values it changes.
	 * Required: at least one activation section (StandardActivationItem or MultiDeviceActivation)
	 * in the ActivationDefinition; the activation screens read the first one.
	 */
	private static final Class<?>[] ITEMS = {
		StandardActivationItem.class, MultiDeviceActivation.class, OnlineHelpScreen.class,
		StartupScreen.class, ActionConfig.class, TransactionDataSigning.class,
		SecureTransaction.class, LabelHolder.class, MessageTemplate.class,
		AddInstanceScreen.class, BiometricFaceScreen.class, BiometricFingerprintScreen.class,
		ChangePasswordScreen.class, DeleteInstanceScreen.class, InstanceInfoScreen.class,
		LanguageScreen.class, OfflineSyncScreen.class, OnlineSyncScreen.class,
		ProviderInfoScreen.class, ReactivationSource.class, RenameInstanceScreen.class,
		TokenDerivationScreen.class, SlotReference.class };

	private static final String[] LISTS = {
		"getItems", "getEntries", "getInstances", "getMessages", "getSlotList" };

	/**
	 * Reads a profile (format above) into a new ActivationProfile.
	 */
	public static ActivationProfile parse(InputStream in) throws CodedException {
		ActivationProfile profile = new ActivationProfile();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Entities declared in the profile's DOCTYPE (the server address) are expanded.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, true);
			parser.setInput(in, null);
			parser.nextTag();
			if (!"Profile".equalsIgnoreCase(parser.getName()))
				throw new CodedException("The profile does not start with <Profile>.");
			readElement(parser, profile);
		} catch (CodedException e) {
			throw e;
		} catch (Exception e) {
			throw new CodedException("Unable to parse the selected profile.", e);
		}
		if (profile.getActivationDefinition().getSections().isEmpty())
			throw new CodedException("The selected profile defines no activation.");
		return profile;
	}

	private static void readElement(XmlPullParser parser, Object target) throws Exception {
		for (int i = 0; i < parser.getAttributeCount(); i++)
			setValue(target, parser.getAttributeName(i), parser.getAttributeValue(i));
		int position = 0;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if (name.matches("(?i)text|error|button|field") && parser.getAttributeValue(null, "key") != null) {
				replaceText(parser, (ActivationBase) target, name.toLowerCase(Locale.ROOT));
				parser.nextTag();
				continue;
			}
			if (target instanceof StartupScreen && "line".equalsIgnoreCase(name)) {
				((StartupScreen) target).getLines().add(new LocalizedText(parser.getAttributeValue(null, "text")));
				parser.nextTag();
				continue;
			}
			Object child;
			Class<?> itemClass = itemClass(name);
			List<Object> list = itemClass != null ? listOf(target) : null;
			if (list != null) {
				child = itemClass.getConstructor().newInstance();
				list.add(child);
				if (target instanceof SettingsScreen)
					storeIndex(target, name.replaceAll("(?i)(Screen|Source)$", ""), list.size() - 1);
			} else if (target instanceof Object[]) {
				child = ((Object[]) target)[position++];
			} else {
				child = part(target, name);
			}
			readElement(parser, child);
		}
	}

	private static void replaceText(XmlPullParser parser, ActivationBase screen, String kind) {
		String key = parser.getAttributeValue(null, "key");
		if ("field".equals(kind)) {
			FieldDescriptor field = screen.getField(key);
			if (parser.getAttributeValue(null, "label") != null)
				field.setLabel(parser.getAttributeValue(null, "label"));
			if (parser.getAttributeValue(null, "hint") != null)
				field.setHint(parser.getAttributeValue(null, "hint"));
			return;
		}
		LocalizedText text = ("error".equals(kind) ? screen.getError(key)
				: "button".equals(kind) ? screen.getButtonLabel(key) : screen.getText(key)).copy();
		String language = parser.getAttributeValue(null, "language");
		if (language == null)
			text.setText(parser.getAttributeValue(null, "value"));
		else
			text.setText(language, parser.getAttributeValue(null, "value"));
		screen.putText(kind, key, text);
	}

	private static Class<?> itemClass(String name) {
		for (Class<?> item : ITEMS)
			if (item.getSimpleName().equalsIgnoreCase(name))
				return item;
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> listOf(Object target) throws Exception {
		for (String getter : LISTS) {
			try {
				Method method = target.getClass().getMethod(getter);
				if (List.class.isAssignableFrom(method.getReturnType()))
					return (List<Object>) method.invoke(target);
			} catch (NoSuchMethodException e) {
				// Try the next name.
			}
		}
		return null;
	}

	private static void storeIndex(Object settings, String kind, int index) throws Exception {
		for (Method method : settings.getClass().getMethods())
			if (method.getName().equalsIgnoreCase("set" + kind + "Index"))
				method.invoke(settings, index);
	}

	/**
	 * The part of target that the element names: the getter of that name, else the only getter
	 * returning a class of that name.
	 */
	private static Object part(Object target, String name) throws Exception {
		Method found = getter(target, name);
		if (found == null) {
			for (Method method : target.getClass().getMethods()) {
				if (method.getParameterCount() == 0 && method.getName().startsWith("get")
						&& method.getReturnType().getSimpleName().equalsIgnoreCase(name)) {
					if (found != null)
						throw new CodedException("<" + name + "> is ambiguous in <" + target.getClass().getSimpleName()
								+ ">: name it by its getter.");
					found = method;
				}
			}
		}
		if (found == null || found.getReturnType().isPrimitive() || found.getReturnType() == String.class)
			throw new CodedException("Unknown element <" + name + "> in <" + target.getClass().getSimpleName() + ">.");
		return found.invoke(target);
	}

	private static Method getter(Object target, String name) {
		for (Method method : target.getClass().getMethods())
			if (method.getParameterCount() == 0 && method.getName().equalsIgnoreCase("get" + name))
				return method;
		return null;
	}

	private static void setValue(Object target, String name, String value) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (method.getParameterCount() != 1 || !method.getName().equalsIgnoreCase("set" + name))
				continue;
			Class<?> type = method.getParameterTypes()[0];
			if (type == String.class) {
				method.invoke(target, value);
				return;
			} else if (type == int.class) {
				method.invoke(target, Integer.parseInt(value.trim()));
				return;
			} else if (type == long.class) {
				method.invoke(target, Long.parseLong(value.trim()));
				return;
			} else if (type == boolean.class) {
				method.invoke(target, Boolean.parseBoolean(value.trim()));
				return;
			}
		}
		Method getter = getter(target, name);
		if (getter != null && ActivationColor.class.isAssignableFrom(getter.getReturnType())) {
			parseColor(value, (ActivationColor) getter.invoke(target));
			return;
		}
		throw new CodedException("Unknown attribute " + name + " of <" + target.getClass().getSimpleName() + ">.");
	}

	
	/**
	 * Sets the colour from "r,g,b" (decimal, 0 to 255 each, as in conf/static.properties) or
	 * "#RRGGBB" (hexadecimal). A null or malformed value leaves the colour as it was.
	 */
	public static void parseColor(String value, ActivationColor color) {
		if (value == null) {
			return;
		}
		String text = value.trim();
		int[] rgb = new int[3];
		try {
			if (text.startsWith("#")) {
				if (text.length() != 7) {
					return;
				}
				for (int i = 0; i < 3; i++) {
					rgb[i] = Integer.parseInt(text.substring(1 + 2 * i, 3 + 2 * i), 16);
				}
			} else {
				String[] parts = text.split(",", -1);
				if (parts.length != 3) {
					return;
				}
				for (int i = 0; i < 3; i++) {
					rgb[i] = Integer.parseInt(parts[i].trim());
				}
			}
		} catch (NumberFormatException e) {
			return;
		}
		for (int i = 0; i < 3; i++) {
			if (rgb[i] < 0 || rgb[i] > 255) {
				return;
			}
		}
		color.setRed(rgb[0]);
		color.setGreen(rgb[1]);
		color.setBlue(rgb[2]);
	}
}
