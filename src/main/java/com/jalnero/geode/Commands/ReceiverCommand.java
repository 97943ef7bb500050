package com.jalnero.geode.Commands;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;

/**
 * A command for the receiver. getBytes() gives the exact bytes to write: a Hemisphere line with
 * "\r\n", or a whole UBX frame.
 * <p>
 * Parcelling writes the class name and getBytes(). CREATOR (found for every subclass) makes the
 * subclass through its no-arg constructor, of any visibility, and passes the bytes to restore().
 * The default restore() keeps them in mRestoredBytes: a subclass whose getBytes() depends on state
 * set after construction relies on this and returns mRestoredBytes when it is not null (or it
 * overrides restore()). A subclass without a no-arg constructor cannot be unparcelled.
 */
public abstract class ReceiverCommand implements Parcelable {
    /** Bytes read back from a parcel by the default restore(); null for a command built in code. */
    protected byte[] mRestoredBytes;

    public abstract byte[] getBytes();

    /**
     * Called by CREATOR on a fresh instance with the bytes getBytes() returned before parcelling.
     */
    protected void restore(byte[] bytes) {
        mRestoredBytes = bytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeByteArray(getBytes());
    }

    public static final Creator<ReceiverCommand> CREATOR = new Creator<ReceiverCommand>() {
        @Override
        public ReceiverCommand createFromParcel(Parcel in) {
            String className = in.readString();
            byte[] bytes = in.createByteArray();
            try {
                Constructor<? extends ReceiverCommand> constructor =
                        Class.forName(className).asSubclass(ReceiverCommand.class).getDeclaredConstructor();
                constructor.setAccessible(true);
                ReceiverCommand command = constructor.newInstance();
                command.restore(bytes);
                return command;
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new BadParcelableException("Cannot rebuild command " + className + ": " + e);
            }
        }

        @Override
        public ReceiverCommand[] newArray(int size) {
            return new ReceiverCommand[size];
        }
    };
}
