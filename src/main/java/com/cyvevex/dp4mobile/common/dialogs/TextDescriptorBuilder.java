/*
 * Turns one FormatSpec into a LocalizedText. The style starts from a copy of the given item style
 * and is then adjusted by the spec: the subtype character picks an alignment, the type character
 * picks a color, and the strict and ignore-case flags switch on bold and italic.
 */
package com.cyvevex.dp4mobile.common.dialogs;

import com.cyvevex.b.format.FormatSpec;
import com.cyvevex.dp4mobile.common.config.model.base.ActivationColor;
import com.cyvevex.dp4mobile.common.config.model.base.TextStyle;
import com.cyvevex.dp4mobile.common.config.model.base.ItemStyle;
import com.cyvevex.dp4mobile.common.config.model.base.LocalizedText;

public class TextDescriptorBuilder {

    private static void applyColor(TextStyle style, FormatSpec spec) {
        // Only B, R, G and K change the color; any other type character leaves the copied color as
        // it was.
        switch (spec.getType()) {
            case 'B':
                style.setColor(new ActivationColor(0, 0, 255));
                break;
            case 'R':
                style.setColor(new ActivationColor(255, 0, 0));
                break;
            case 'G':
                style.setColor(new ActivationColor(0, 255, 0));
                break;
            case 'K':
                style.setColor(new ActivationColor(0, 0, 0));
                break;
        }
    }

    private static void applyStyle(TextStyle style, FormatSpec spec) {
        // Only C, D and L set an alignment; any other subtype character keeps the alignment from
        // the copied style.
        switch (spec.getSubtype()) {
            case 'C':
                style.setAlignment(1);
                break;
            case 'D':
                style.setAlignment(8);
                break;
            case 'L':
                style.setAlignment(4);
                break;
        }
    }

    public static LocalizedText build(FormatSpec spec, ItemStyle fontStyle) {
        String rawText;

        // For "abc" the loop appends index 2, then 1, then 0, giving "cba"; an empty value gives
        // an empty string.
        if (spec.isSpaced()) {
            // flip the character order of the value
            StringBuffer stringBuffer = new StringBuffer();
            String input = spec.getValue();
            for (int i = 0; i < input.length(); i++) {
                stringBuffer.append(input.charAt(input.length()-1-i));
            }
            rawText = stringBuffer.toString();
        } else {
            rawText = spec.getValue();
        }
        LocalizedText descriptor = new LocalizedText(rawText);

        TextStyle style = fontStyle.getStyle().copy();

        applyStyle(style, spec);
        // Bold and italic are only ever switched on; a false flag keeps whatever the base style
        // had rather than clearing it.
        if (spec.isStrict()) {
            style.setBold(spec.isStrict());
        }

        applyColor(style, spec);
        if (spec.isIgnoreCase()) {
            style.setItalic(spec.isIgnoreCase());
        }

        descriptor.setStyle(style);
        return descriptor;
    }
}
