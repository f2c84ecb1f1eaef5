/*
 * Saved view state that carries a set of named Bundles alongside its parent state. writeToParcel
 * writes the parent state, then the entry count, then every key, then every bundle in the same
 * index order. The private parcel constructor reads them back in exactly that order, so the two
 * must change together.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {

    // Saved bundles keyed by name
    public final androidx.collection.SimpleArrayMap<String, Bundle> states;


    /** Creates instances from a parcel, optionally with a class loader */
    static class ClassLoaderCreator implements Parcelable.ClassLoaderCreator<ExtendableSavedState> {

        public ClassLoaderCreator (){

        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel source, ClassLoader loader) {
            return new ExtendableSavedState(source, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel source) {
            return new ExtendableSavedState(source, null);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    }

    /**
     * Using a ClassLoaderCreator lets the framework pass a class loader, while the plain
     * createFromParcel passes null instead.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new ExtendableSavedState.ClassLoaderCreator();


    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new androidx.collection.SimpleArrayMap<>();
    }

    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);

        final int size = in.readInt();
        // Both arrays are sized from the count just read, which matches the lengths written by
        // writeToParcel. Keys and bundles share indices, so entry i pairs keys[i] with bundles[i].
        String[] keys = new String[size];
        in.readStringArray(keys);
        Bundle[] bundles = new Bundle[size];
        in.readTypedArray(bundles, Bundle.CREATOR);

        this.states = new androidx.collection.SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], bundles[i]);
        }
    }

    @Override
    public String toString() {
        // The hex identity hash tells instances apart in logs.
        return "ExtendableSavedState{" +
                java.lang.Integer.toHexString(System.identityHashCode(this)) +
                " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        final int size = states.size();
        dest.writeInt(size);
        String[] keys = new String[size];
        Bundle[] bundles = new Bundle[size];
        for (int i = 0; i < size; i++) {
            keys[i] = this.states.keyAt(i);
            bundles[i] = this.states.valueAt(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(bundles, 0);
    }
}
