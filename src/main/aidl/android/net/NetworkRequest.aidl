package android.net;

parcelable NetworkRequest;
