/*
 * Compound list row for one comment: it inflates the comment layout into itself and shows a
 * ListItem's time, text, signature and rating. Edit and delete clicks become Handler messages
 * (EDIT_MSG or DELETE_MSG) that carry the ListItem in obj. setData must be called after
 * construction for the row to show anything.
 */
package net.norridex.worldofdrivers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import net.norridex.axel.R;
import net.norridex.worldofdrivers.models.ListItem;

public class PostItem extends LinearLayout implements Consts {
    protected TextView list_item_posttime;
    protected TextView list_item_content;
    protected TextView list_item_author;
    protected Button list_item_change, list_item_delete;
    protected RatingBar list_item_rating;

    /**
     * Delegates with null attrs so both constructors share the inflation and view lookup.
     */
    public PostItem(Context context) {
        this(context, null);
    }

    public PostItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the inflated views its children, which lets the
        // findViewById calls below find them.
        inflater.inflate(R.layout.item_comment, this, true);
        list_item_posttime = (TextView) findViewById(R.id.list_item_posttime);
        list_item_content = (TextView) findViewById(R.id.list_item_content);
        list_item_author = (TextView) findViewById(R.id.list_item_author);
        list_item_change = (Button) findViewById(R.id.list_item_change);
        list_item_delete = (Button) findViewById(R.id.list_item_delete);
        list_item_rating = (RatingBar) findViewById(R.id.list_item_rating);        
    }

    public void setData(final ListItem listItem, final Handler mHandler) {
        list_item_posttime.setText(listItem.time);
        list_item_content.setText(listItem.text);
        list_item_author.setText(listItem.signature);  
        // Both buttons are hidden together when the item cannot be edited.
        if (!listItem.canEdit)
        {
        	list_item_change.setVisibility(View.GONE);
        	list_item_delete.setVisibility(View.GONE);
        }
        list_item_change.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The Handler gets the same listItem instance, so its receiver acts on the item
				// bound to this row.
				Message msg = new Message();
                msg.what = EDIT_MSG;
                msg.obj = listItem;
                mHandler.sendMessage(msg);				
			}
		});
        list_item_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = new Message();
                msg.what = DELETE_MSG;
                msg.obj = listItem;
                mHandler.sendMessage(msg);				
			}
		});
        list_item_rating.setRating(listItem.rating);
    }    
}
