// Stand-in for net.rdrei.android.dirchooser.DirectoryChooserConfig (dirchooser 3.2 is built on the
// old support library and does not load with AndroidX). Only the builder members the gallery calls.
package net.rdrei.android.dirchooser;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryChooserConfig implements Parcelable {
    final String newDirectoryName;
    final String initialDirectory;
    final boolean allowReadOnlyDirectory;
    /**
     * Parcelled with the other fields but never read by the activity here, which creates folders
     * without asking; in the library it lets the user edit the name in the new-folder dialog.
     */
    final boolean allowNewDirectoryNameModification;

    private DirectoryChooserConfig(String newDirectoryName, String initialDirectory,
                                   boolean allowReadOnlyDirectory, boolean allowNewDirectoryNameModification) {
        this.newDirectoryName = newDirectoryName;
        this.initialDirectory = initialDirectory;
        this.allowReadOnlyDirectory = allowReadOnlyDirectory;
        this.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String newDirectoryName = "";
        private String initialDirectory = "";
        private boolean allowReadOnlyDirectory;
        private boolean allowNewDirectoryNameModification;

        public Builder newDirectoryName(String name) {
            this.newDirectoryName = name;
            return this;
        }

        public Builder initialDirectory(String dir) {
            this.initialDirectory = dir;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allow) {
            this.allowReadOnlyDirectory = allow;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allow) {
            this.allowNewDirectoryNameModification = allow;
            return this;
        }

        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(newDirectoryName, initialDirectory,
                    allowReadOnlyDirectory, allowNewDirectoryNameModification);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(newDirectoryName);
        dest.writeString(initialDirectory);
        dest.writeInt(allowReadOnlyDirectory ? 1 : 0);
        dest.writeInt(allowNewDirectoryNameModification ? 1 : 0);
    }

    public static final Creator<DirectoryChooserConfig> CREATOR = new Creator<DirectoryChooserConfig>() {
        @Override
        public DirectoryChooserConfig createFromParcel(Parcel in) {
            return new DirectoryChooserConfig(in.readString(), in.readString(), in.readInt() == 1, in.readInt() == 1);
        }

        @Override
        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };
}
