// Declares the framework parcelable for Debian aidl, which has no framework.aidl.
package android.app;

parcelable PendingIntent;
