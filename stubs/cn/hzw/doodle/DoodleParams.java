// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle;

import android.os.Parcel;
import android.os.Parcelable;

/** Settings handed to the doodle screen in an Intent. */
public class DoodleParams implements Parcelable {

    /** The image to draw on. */
    public String mImagePath;
    /** Where the result goes: a directory when mSavePathIsDir, else the file itself. */
    public String mSavePath;
    public boolean mSavePathIsDir;
    /** Starting pen colour (ARGB). */
    public int mPaintColor;
    /** Starting stroke size, in units the doodle screen scales. */
    public float mPaintUnitSize;
    /** The app's own doodle mode: 1 hides (smudges) content, 2 annotates. */
    public int mDoodleType;

    public DoodleParams() {
    }

    protected DoodleParams(Parcel in) {
        mImagePath = in.readString();
        mSavePath = in.readString();
        mSavePathIsDir = in.readInt() != 0;
        mPaintColor = in.readInt();
        mPaintUnitSize = in.readFloat();
        mDoodleType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mImagePath);
        dest.writeString(mSavePath);
        dest.writeInt(mSavePathIsDir ? 1 : 0);
        dest.writeInt(mPaintColor);
        dest.writeFloat(mPaintUnitSize);
        dest.writeInt(mDoodleType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DoodleParams> CREATOR = new Creator<DoodleParams>() {
        @Override
        public DoodleParams createFromParcel(Parcel in) {
            return new DoodleParams(in);
        }

        @Override
        public DoodleParams[] newArray(int size) {
            return new DoodleParams[size];
        }
    };
}
