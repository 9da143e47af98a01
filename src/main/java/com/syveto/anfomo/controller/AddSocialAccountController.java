/*
 * Turns a SocialAccount into an action for the user. Web-profile types open a browser view through
 * an ACTION_VIEW intent. Address, email and phone types are written as a new contact through one
 * ContactsContract batch. The two public entry points split these groups by the account's
 * SocialAccountType, and a type outside a method's group does nothing there. Each contact writer
 * starts from getAddContactBase, appends one data row and passes the list to the private
 * addContact, which applies it and shows the outcome in a toast.
 */
package com.syveto.anfomo.controller;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Log;
import android.widget.Toast;

import com.syveto.anfomo.R;
import com.syveto.anfomo.model.SocialAccount;
import com.syveto.anfomo.model.SocialAccountType;

import java.util.ArrayList;

public class AddSocialAccountController {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private AddSocialAccountController() {
	}

	/**
	 * Only Facebook, LinkedIn, Twitter and website types lead to an action here; any other type,
	 * such as the contact kinds, falls through with no effect.
	 */
	public static void addSocialMediaAccount(Context context, SocialAccount account, String contactName) {
		SocialAccountType type = account.getSocialAccountType();
		Log.i("ADD_SOCIAL_ACCOUNT", "The type passed in is: " + type);
		if (type.isFacebook()) {
			addFacebookAccount(context, account);
		} else if (type.isLinkedIn()) {
			addLinkedInAccount(context, account);
		} else if (type.isTwitter()) {
			addTwitterAccount(context, account);
		} else if (type.isWebsite()) {
			addWebsiteAccount(context, account);
		}
	}

	/**
	 * Each call creates a fresh raw contact named contactName, even if one with that name exists,
	 * because every batch begins with a raw-contact insert.
	 */
	public static void addContact(Context context, SocialAccount account,
			String contactName) {
		SocialAccountType type = account.getSocialAccountType();
		if (type.isAddress()) {
			addAddressAccount(context, account, contactName);
		} else if (type.isEmail()) {
			addEmailAccount(context, account, contactName);
		} else if (type.isPhone()) {
			addPhoneAccount(context, account, contactName);
		}
	}

	private static void addWebsiteAccount(Context context, SocialAccount account) {
		Log.i("ADD_SOCIAL_ACCOUNT", "The context is: " + context + " and the account: " + account);
		boolean hasHTTP = false;
		String url = account.getName();
		Log.d("ASAC","the url from account getName: " + url);
		if(url.length() < 7){
		}else if(url.startsWith("http://")){
			hasHTTP = true;
		}else if(url.startsWith("https://")){
			hasHTTP = true;
		}
		
		if(!hasHTTP){
			url = "http://" + url;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	private static void addTwitterAccount(Context context, SocialAccount account) {
		String url = "http://mobile.twitter.com/" + account.getName();

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	private static void addFacebookAccount(Context context, SocialAccount account) {
		String url = "http://m.facebook.com/" + account.getName();
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	private static void addLinkedInAccount(Context context, SocialAccount account) {
		String url = "http://www.linkedin.com/in/" + account.getName();

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	/*
	 * Helper methods for adding to the Contacts
	 */

	private static void addEmailAccount(Context context, SocialAccount account,
			String contactName) {

		ArrayList<ContentProviderOperation> ops = getAddContactBase(contactName);

		// add the email address
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI);
		// Back-reference 0 takes the raw contact id from the result of the first operation in the
		// batch, which is the raw-contact insert from getAddContactBase, so that insert must stay
		// at index 0.
		builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
		builder.withValue(StructuredName.MIMETYPE,
				Email.CONTENT_ITEM_TYPE);
		builder.withValue(Email.DATA1, account.getName());
		builder.withValue(Email.TYPE, Email.TYPE_WORK);
		ops.add(builder.build());

		addContact(ops, context);

	}

	private static void addAddressAccount(Context context,
			SocialAccount account, String contactName) {

		ArrayList<ContentProviderOperation> ops = getAddContactBase(contactName);

		// add the postal address
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
		builder.withValue(StructuredName.MIMETYPE,
				StructuredPostal.CONTENT_ITEM_TYPE);
		// The whole address string goes into the single formatted-address column rather than into
		// separate street or city fields.
		builder.withValue(StructuredPostal.DATA, account.getName());
		ops.add(builder.build());

		addContact(ops, context);

	}

	private static void addPhoneAccount(Context context, SocialAccount account,
			String contactName) {

		ArrayList<ContentProviderOperation> ops = getAddContactBase(contactName);

		// add the phone number
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
		builder.withValue(ContactsContract.Data.MIMETYPE,
				Phone.CONTENT_ITEM_TYPE);
		builder.withValue(Phone.NUMBER, account.getName());
		builder.withValue(Phone.TYPE, Phone.TYPE_HOME);
		ops.add(builder.build());

		addContact(ops, context);
	}

	/**
	 * Applies all operations in one applyBatch call; any exception, including a rejected
	 * operation, is caught and shown only as the failure toast, and nothing is rethrown.
	 */
	private static void addContact(ArrayList<ContentProviderOperation> ops,
			Context context) {
		try {
			context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
			Toast.makeText(context, R.string.social_account_added,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(context, R.string.social_account_unable_to_add_contact,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns a mutable list whose index 0 inserts the raw contact and index 1 its display name;
	 * callers append their own data rows after these two.
	 */
	private static ArrayList<ContentProviderOperation> getAddContactBase(
			String contactName) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		// Null account type and name leave the raw contact without a sync account.
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
		ops.add(builder.build());

		// add the name of the contact
		builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
		builder.withValue(
				ContactsContract.Data.MIMETYPE,
				StructuredName.CONTENT_ITEM_TYPE);
		builder.withValue(StructuredName.DISPLAY_NAME,
				contactName);
		ContentProviderOperation operation = builder.build();
		ops.add(operation);
		return ops;
	}
}
