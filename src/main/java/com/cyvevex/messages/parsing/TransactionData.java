package com.cyvevex.messages.parsing;

import com.cyvevex.b.format.FormatPair;
import com.cyvevex.b.format.FormatSpec;

// A transaction read from a secure message's body (see CredentialImageParser for its format)
public class TransactionData {
	int applicationIndex;
	int flags;
	int layout;
	FormatSpec title;
	FormatSpec freeText;
	FormatSpec extraText;
	FormatPair[] rows;

	// Gets the index of the application that signs the transaction
	public int getApplicationIndex() {
		return applicationIndex;
	}

	// Gets whether a signature (the MAC) is made and shown for the transaction
	public boolean isSigned() {
		return (flags & CredentialImageParser.SIGNED) != 0;
	}

	// Gets whether the signature is a challenge response
	public boolean isChallenge() {
		return (flags & CredentialImageParser.CHALLENGE) != 0;
	}

	// Gets whether the challenge response is counter based
	public boolean isCounter() {
		return (flags & CredentialImageParser.COUNTER) != 0;
	}

	// Gets whether the warning text is shown
	public boolean isWarningShown() {
		return (flags & CredentialImageParser.WARNING) != 0;
	}

	// Gets whether the transaction is shown for review before it is signed
	public boolean isReviewRequired() {
		return (flags & CredentialImageParser.REVIEW) != 0;
	}

	// Gets whether the transaction's data is shown
	public boolean isDataShown() {
		return (flags & CredentialImageParser.SHOW_DATA) != 0;
	}

	// Gets the layout: 0 title and key/value rows, 2 free text, other values title and extra text
	public int getLayout() {
		return layout;
	}

	// Gets the free text (layout 2)
	public FormatSpec getFreeText() {
		return freeText;
	}

	// Gets the title
	public FormatSpec getTitle() {
		return title;
	}

	// Gets the extra text under the title (layouts other than 0 and 2)
	public FormatSpec getExtraText() {
		return extraText;
	}

	// Gets the key/value rows (layout 0)
	public FormatPair[] getRows() {
		return rows;
	}
}
