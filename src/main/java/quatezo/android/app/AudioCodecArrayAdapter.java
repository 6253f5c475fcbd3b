/*
 * Adapts a list of codec names for a settings list. Each name maps to its starting index, which is
 * used as a stable item id. For each row, the adapter looks up the codec for that name and network
 * type to show its display name and enabled state. A server setting for video or for other codecs
 * decides whether the reorder handle shows and the checkbox can be changed.
 */
package quatezo.android.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Data;

public class AudioCodecArrayAdapter extends ArrayAdapter<String> {

    public static final String LOG_TAG = AudioCodecArrayAdapter.class.getSimpleName();

    /**
     * mIdMap maps each name to its index in the starting list; if a name repeats, the later index
     * replaces the earlier one.
     */
    private HashMap<String, Integer> mIdMap = new HashMap<>();
    private static final int INVALID_ID = -1;
    private Codec.NetworkType mNetworkType;

    public AudioCodecArrayAdapter(Context context, int textViewResourceId, List<String> objects, Codec.NetworkType networkType) {
        super(context, textViewResourceId, objects);
        mNetworkType = networkType;
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the current item's name, not its position. For example, with A at 0 and B
        // at 1, if the list is reordered so that B is first, position 0 returns id 1.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        String item = getItem(position);
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.audiocodecsrowlayout, parent,
                false);

        // If no codec matches the name and network type, the row keeps the layout's default title
        // text and checkbox state.
        Codec codec = Data.getCodecs().get(getItem(position), mNetworkType);

        CheckBox codecCheckBox = (CheckBox) rowView
                .findViewById(R.id.codecStatusCheckBox);
        ImageView codecRerrangeImage = (ImageView) rowView
                .findViewById(R.id.codecRerrangeImage);

        if (codec != null) {
            TextView txtTitle = (TextView) rowView
                    .findViewById(R.id.settingsItem);
            txtTitle.setText(codec.getDisplayName());

            codecCheckBox.setChecked(codec.isEnabled());
        }

        boolean priorityChangeable;
        if (mNetworkType == Codec.NetworkType.VIDEO) {
            priorityChangeable = ServerInfo.getCodecPriorityVideoChangeable();
        } else {
            priorityChangeable = ServerInfo.getCodecPriorityChangeable();
        }

        // When priorities can be changed, the row itself is not clickable and the reorder handle
        // and checkbox are shown active; otherwise the handle is hidden and the checkbox is
        // disabled.
        if (priorityChangeable) {
            rowView.setClickable(false);
            codecRerrangeImage.setVisibility(View.VISIBLE);
            codecCheckBox.setEnabled(true);
        } else {
            rowView.setClickable(true);
            codecRerrangeImage.setVisibility(View.GONE);
            codecCheckBox.setEnabled(false);
        }
        return rowView;
    }
}
