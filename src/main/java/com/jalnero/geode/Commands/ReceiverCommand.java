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
 * subclass through its no-arg constructor, of any visibility, and passes the bytes to restore(),
 * which brings back the state getBytes() depends on. A subclass without a no-arg constructor
 * cannot be unparcelled.
 */
public abstract class ReceiverCommand implements Parcelable {
    public abstract byte[] getBytes();

    /**
     * Called by CREATOR on a fresh instance with the bytes getBytes() returned before parcelling.
     */
    protected abstract void restore(byte[] bytes);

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
