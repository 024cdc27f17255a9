/*
 * Lets the user pick item specifics and a listing title for a stored part, then hand them on
 * through a Next menu item. init builds an expandable list. Group 0 holds suggested specifics,
 * read as JSON from MPN records that match the part and vehicle, plus editable custom name/value
 * rows; the other groups list tags by group. Checks and edits go into shared state: selected row
 * indices, selected tag ids, and custom names and values keyed by row position. Tag choices
 * rebuild the title through updatetitle, and Next merges all the state into a multimap that is
 * passed to the host activity's listener.
 */
package com.brirarix;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment
public class SpecificsFragment extends Fragment
{

  /**
   * Argument keys read from getArguments(): the token passed to the specifics lookup, the vehicle
   * whose title and MPN records are used, and the row id of the part to load.
   */
  public static final String TOKEN = "token";
  public static final String VEHICLE_ID = "vehicle id";
  public static final String PART_ID = "_part id";
  /**
   * Loaded in init from PART_ID; its groups, category, title and listing title drive the list and
   * the title text.
   */
  private Part _part;
  private SpecificListener mListener;
  @ViewById
  ExpandableListView list;
  @ViewById
  EditText title;
  /**
   * Custom specific names and values, keyed by child position in group 0; a row counts only when
   * both entries are non-empty, see specfilled.
   */
  Map<Integer, String> _customnames = new TreeMap<>();
  Map<Integer, String> _customvalues = new TreeMap<>();
  /**
   * Ids of checked tag rows from groups after the first; read by updatetitle and the Next handler.
   */
  Set<Long> _selectedtags = new TreeSet<>();
  /**
   * Checked row indices in _suggested; they match the row _id because each row's _id is the row
   * count at the moment it is inserted.
   */
  Set<Integer> _selectedspecs = new TreeSet<>();
  /**
   * Children of group 0, rebuilt in getChildrenCursor; a null name in column 2 marks a custom
   * editable row, and column 4 holds an old MPN.
   */
  private MatrixCursor _suggested;
  private SimpleCursorTreeAdapter adapter = null;

  /**
   * Serves both as an argument key carrying a prefilled part number and as the specific name under
   * which all MPNs are merged.
   */
  public static final String MPNUMBER = "Manufacturer Part Number";
  /**
   * Maps specific names to their allowed values, filled by the lookup callback in getChildView;
   * until that callback runs it is empty, so no name or value suggestions appear.
   */
  private ListMultimap<String, String> _ebayspecifics = ArrayListMultimap.create();
  /**
   * Name suggestions built from the _ebayspecifics keys in that callback; while it is null, each
   * custom row built by getChildView starts the lookup.
   */
  private ArrayAdapter<String> _namecomplete = null;

  /**
   * True only when the row has both a non-empty name and a non-empty value; the watchers compare
   * it before and after an edit to decide whether to refresh the list.
   */
  boolean specfilled(int position)
  {
    return _customnames.containsKey(position) && !_customnames.get(position).isEmpty()
        && _customvalues.containsKey(position) && !_customvalues.get(position).isEmpty();
  }

  /**
   * Implemented by the host activity, as onAttach enforces, to receive the final title and
   * specifics.
   */
  interface SpecificListener
  {
    void specificSelected(String title, Multimap<String, String> selectedspecifics);
  }

  /**
   * Runs once the views are bound: loads the part, sets the initial title, seeds custom row 0 with
   * a passed-in part number, builds the group cursor and wires the adapter and click listeners.
   */
  @AfterViews
  void init()
  {
    // Group cursor: row 0 is the suggested header, then one row per tag group; the name column
    // (index 2) later becomes the parameter of the tag query.
    MatrixCursor suggested = new MatrixCursor(new String[]{"_id", "TITLE", "name", "value"});
    suggested.addRow(new Object[]{1, "    SUGGESTED", "", null});

    DaoSession dao = Util.db(getContext());
    _part = dao.getPartDao().loadByRowId(getArguments().getLong(PART_ID));
    updatetitle();

    // The prefilled number sits in custom row 0, so it is shown only if row 0 of group 0 is a
    // custom row, as when no vehicle is given; specfilled(0) is then true and getChildrenCursor
    // adds a second empty row.
    if (getArguments().containsKey(MPNUMBER))
    {
      _customnames.put(0, MPNUMBER);
      _customvalues.put(0, getArguments().getString(MPNUMBER));
    }

    // The part's comma-separated groups limit which tag groups appear; when none are set, every
    // type-3 tag group is listed.
    Set<String> selectedgroups = new HashSet<>();
    String groups = _part.getGroups();
    if (groups != null)
    {
      Collections.addAll(selectedgroups, groups.split(","));
    }
    Cursor groupcursor = dao.getDatabase()
        .rawQuery("select distinct \"group\" from tag where type=3", null);
    if (groupcursor.moveToFirst())
    {
      do
      {
        if (selectedgroups.isEmpty() || selectedgroups.contains(groupcursor.getString(0)))
        {
          // Ids start after the suggested group's 1.
          suggested.addRow(new Object[]{groupcursor.getPosition() + 2, "    " + groupcursor.getString(0), groupcursor.getString(0), groupcursor.getString(0)});
        }
      } while (groupcursor.moveToNext());
    }
    groupcursor.close();
    // The one TITLE column fills text1 of the multiple-choice layout for both group rows and child
    // rows.
    String[] from = new String[]{"TITLE"};
    int[] to = new int[]{android.R.id.text1};

    // The overrides let group 0 mix checkable suggestions with inflated custom rows, while the
    // other groups show tag titles.
    adapter = new SimpleCursorTreeAdapter(getContext(), suggested, android.R.layout
        .simple_list_item_multiple_choice, from, to, android.R.layout.simple_list_item_multiple_choice, from, to)
    {
      @Override
      public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View
          convertView, ViewGroup parent)
      {
        if (groupPosition == 0)
        {// the suggested group is backed by _suggested
          _suggested.moveToPosition(childPosition);
          // A row with a null name is a custom entry; it gets an editable layout filled from the
          // custom maps instead of a checked row.
          if (_suggested.getString(2) == null)
          {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.specific, null);
            final AutoCompleteTextView name = (AutoCompleteTextView) view.findViewById(R.id.name);
            final AutoCompleteTextView value = (AutoCompleteTextView) view.findViewById(R.id.value);
            if (_customnames.containsKey(childPosition))
            {
              String t = _customnames.get(childPosition);
              name.setText(t);
              // Restores the value suggestions for a name that was already typed.
              completevalue(value, t);
            }
            if (_customvalues.containsKey(childPosition))
            {
              value.setText(_customvalues.get(childPosition));
            }
            // The lookup for the part's category starts from a custom row built before any answer;
            // once the callback sets _namecomplete, rows built later get name suggestions.
            if (_namecomplete == null)
            {
              eBay.specifics(getArguments().getString(TOKEN), _part.getCategory(), new Consumer<ListMultimap<String, String>>()
              {
                private AutoCompleteTextView edit;

                Consumer<ListMultimap<String, String>> setEdit(AutoCompleteTextView param)
                {
                  edit = param;
                  return this;
                }

                @Override
                public void accept(final ListMultimap<String, String> specifics)
                {
                  _ebayspecifics = specifics;
                  _namecomplete = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, _ebayspecifics.keySet()
                      .toArray(new String[0]));
                }
              }

                  .setEdit(name));
            }
            else
            {
              name.setAdapter(_namecomplete);
            }
            // The watcher captures this row's position and value field, so edits land in
            // _customnames under that key and the value suggestions follow the typed name.
            name.addTextChangedListener(new TextWatcher()
            {
              private int position;
              AutoCompleteTextView value;

              TextWatcher setPosition(int position, AutoCompleteTextView value)
              {
                this.position = position;
                this.value = value;
                return this;
              }

              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after)
              {
              }

              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count)
              {
              }

              @Override
              public void afterTextChanged(final Editable s)
              {
                boolean wasfilled = specfilled(position);
                _customnames.put(position, s.toString());
                // Refresh only when the row flips between filled and unfilled, since
                // getChildrenCursor uses that state to decide how many empty rows follow; for
                // example, typing a name into a row whose value is already set makes it filled.
                if (wasfilled ^ specfilled(position))
                {
                  adapter.notifyDataSetChanged();
                }
                completevalue(value, s.toString());
              }

            }

                .setPosition(childPosition, value));
            // Mirrors the name watcher for values but leaves the suggestions unchanged.
            value.addTextChangedListener(new TextWatcher()
            {
              private int position;

              TextWatcher setPosition(int position)
              {
                this.position = position;
                return this;
              }

              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after)
              {
              }

              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count)
              {
              }

              @Override
              public void afterTextChanged(final Editable s)
              {
                boolean wasfilled = specfilled(position);
                _customvalues.put(position, s.toString());
                if (wasfilled ^ specfilled(position))
                {
                  adapter.notifyDataSetChanged();
                }
              }
            }.setPosition(childPosition));
            return view;
          }
        }
        // A null convertView makes the adapter build a fresh row, so a custom layout is not reused
        // as a checked row.
        return super.getChildView(groupPosition, childPosition, isLastChild, null, parent);
      }

      @Override
      protected void bindGroupView(View v, Context context, Cursor c, boolean isExpanded)
      {
        // Only the suggested header keeps its check mark, because it acts as check-all for group
        // 0.
        if (c.getPosition() > 0)
        {
          ((CheckedTextView) v).setCheckMarkDrawable(null);
        }
        super.bindGroupView(v, context, c, isExpanded);
      }

      @Override
      protected Cursor getChildrenCursor(Cursor groupCursor)
      {
        // group 0 holds the suggested specifics, the other groups look up tags
        if (groupCursor.getPosition() == 0)
        {
          DaoSession dao = Util.db(getContext());
          Part part = dao.getPartDao().loadByRowId(getArguments().getLong(PART_ID));
          // Each row's _id is the count before the row is added, so ids equal positions; the
          // custom maps and _selectedspecs rely on this when they use positions as keys.
          _suggested = new MatrixCursor(new String[]{"_id", "TITLE", "name", "value", "old mpn"});
          if (getArguments().containsKey(VEHICLE_ID))
          {
            Vehicle vehicle = dao.getVehicleDao().loadByRowId(getArguments().getLong(VEHICLE_ID));
            // MPN records are matched on the lower-cased part title, make and model, and on the
            // exact year.
            List<MPN> mpns = dao.getMPNDao().queryBuilder().where(MPNDao.Properties.Part.eq(_part.getTitle().toLowerCase()),
                MPNDao.Properties.Year.eq(vehicle.getYear()), MPNDao.Properties.Make.eq(vehicle.getMake().toLowerCase()),
                MPNDao.Properties.Model.eq(vehicle.getModel().toLowerCase())).build().list();
            for (MPN mpn : mpns)
            {
              try
              {
                String variations = mpn.getVariations();
                if (variations != null)
                {
                  JSONArray array = new JSONArray(variations);
                  for (int j = 0; j < array.length(); j++)
                  {
                    JSONObject variation = array.getJSONObject(j);
                    // A variation row is named MPNUMBER; a missing old mpn becomes an empty string
                    // through optString.
                    _suggested.addRow(new Object[]{_suggested.getCount(),
                        "MPN - " + variation.getString("variation") + ": " + variation.getString("mpn"), MPNUMBER,
                        variation.getString("mpn"), variation.optString("old mpn")});
                  }
                }
                String specifics = mpn.getSpecifics();
                if (specifics != null)
                {
                  JSONArray array = new JSONArray(specifics);
                  for (int j = 0; j < array.length(); j++)
                  {
                    JSONObject jo = array.getJSONObject(j);
                    _suggested.addRow(new Object[]{_suggested.getCount(), jo.getString("name") + ": " + jo.getString("value"), jo
                        .getString("name"), jo.getString("value"), null});
                  }
                }
              }
              catch (JSONException e)
              {
                e.printStackTrace();
                // A malformed record is logged and the rest of it is skipped; rows already added
                // from it stay in the cursor.
                Crashlytics.logException(e);
              }
            }
          }

          // empty row for a custom specific
          _suggested.addRow(new Object[]{_suggested.getCount(), "_", null, null, null});

          // keep one empty row after the filled custom rows
          while (specfilled(_suggested.getCount() - 1))
          {
            // For example, with no vehicle and a part number argument, row 0 is added empty and
            // specfilled(0) is true, so row 1 is added; specfilled(1) is false, and the loop stops
            // with two rows.
            _suggested.addRow(new Object[]{_suggested.getCount(), "_", null, null, null});

          }
          return _suggested;
        }
        else
        {
          // Other groups list the type-3 tags whose group equals the group row's name column; each
          // tag _id becomes the child id that is recorded in _selectedtags.
          return Util.db(getContext())
              .getDatabase()
              .rawQuery("select _id, title from tag where \"group\"=? and type=3", new String[]{
                      groupCursor.getString(2)
                  }
              );
        }
      }
    };
    list.setAdapter(adapter);
    // Expanding every group requests each child cursor; group 0's cursor builds _suggested, which
    // the click handlers read.
    for (int i = 0; i < adapter.getGroupCount(); ++i)
    {
      list.expandGroup(i);
    }
    list.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);

    list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
    {
      @Override
      public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id)
      {
        if (groupPosition == 0)
        {
          // The header's check state before this click decides whether every row is checked or
          // unchecked. Returning true keeps group 0 from collapsing. Custom rows hold no specific.
          boolean allchecked = !((CheckedTextView) v).isChecked();
          for (int i = 0; i < _suggested.getCount(); ++i)
          {
            _suggested.moveToPosition(i);
            if (_suggested.getString(2) == null)
            {
              continue;
            }
            // Check states are stored by flat index, so the packed child position is converted
            // first.
            parent.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, i)), allchecked);
            if (allchecked)
            {
              _selectedspecs.add(i);
            }
            else
            {
              _selectedspecs.remove(i);
            }
          }
          parent.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), allchecked);
          return true;
        }
        return false;
      }
    });
    list.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
    {
      public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final
      long id)
      {
        // The row is toggled here, and in the list, which applies its own check states on every
        // layout. False is returned. Group 0 records the row index, while other groups record the
        // tag id.
        CheckedTextView t = (CheckedTextView) v;
        t.toggle();
        parent.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), t.isChecked());
        if (groupPosition == 0)
        {
          Toast.makeText(getContext(), Integer.toString(childPosition), Toast.LENGTH_SHORT).show();
          if (t.isChecked())
          {
            _selectedspecs.add(childPosition);
          }
          else
          {
            _selectedspecs.remove(childPosition);
          }
        }
        else
        {
          if (t.isChecked())
          {
            _selectedtags.add(id);
          }
          else
          {
            _selectedtags.remove(id);
          }
          // Tags can add words to the title, so the title is rebuilt.
          updatetitle();
        }
        return false;
      }
    });
  }

  /**
   * Composes the title from the selected tags by their Order, single-spaced: order -1 tags, the
   * vehicle title, order 0 tags, the listing title, then order 1 tags. For example, tags A(-1),
   * B(0) and C(1), vehicle V and listing title L give "A V B L C"; tags with any other order are
   * left out.
   */
  void updatetitle()
  {
    DaoSession dao = Util.db(getContext());
    String text = "";
    TagDao tagDao = dao.getTagDao();
    for (final Tag tag : tagDao.queryBuilder()
        .where(TagDao.Properties._id.in(_selectedtags), TagDao.Properties.Order.eq(-1))
        .list())
    {
      if (!text.isEmpty())
      {
        text += " ";
      }
      text += tag.getTitle();
    }
    if (!text.isEmpty())
    {
      text += " ";
    }
    if (getArguments().containsKey(VEHICLE_ID))
    {
      text += dao.getVehicleDao().loadByRowId(getArguments().getLong(VEHICLE_ID)).getTitle() + " ";
    }
    for (final Tag tag : tagDao.queryBuilder()
        .where(TagDao.Properties._id.in(_selectedtags), TagDao.Properties.Order.eq(0))
        .list())
    {
      text += tag.getTitle() + " ";
    }
    text += _part.getListingTitle();
    for (final Tag tag : tagDao.queryBuilder()
        .where(TagDao.Properties._id.in(_selectedtags), TagDao.Properties.Order.eq(1))
        .list())
    {
      text += " " + tag.getTitle();
    }

    title.setText(text);
  }

  /**
   * Points the value field's suggestions at the values listed for that name; an unknown name
   * leaves the current adapter in place.
   */
  void completevalue(AutoCompleteTextView value, String _name)
  {
    if (_ebayspecifics != null && _ebayspecifics.containsKey(_name))
    {
      value.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, _ebayspecifics.get(_name)));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // have menu
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    // Adds an always-visible Next item that checks the title and hands the merged specifics to the
    // listener.
    MenuItem next = menu.add("Next");
    next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    next.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(final MenuItem item)
      {
        String newtitle = title.getText().toString();
        // An empty title stops here with a toast, and the listener is not called.
        if (newtitle.isEmpty())
        {
          Toast.makeText(getContext(), "Listing title not set", Toast.LENGTH_SHORT).show();
        }
        else
        {
          Multimap<String, String> selectedspecifics = TreeMultimap.create();
          for (final Tag tag : Util.db(getContext()).getTagDao().queryBuilder()
              .where(TagDao.Properties._id.in(_selectedtags))
              .build()
              .list())
          {
            // Tags without a group are left out of the specifics.
            if (tag.getGroup().isEmpty())
            {
              continue;
            }
            boolean added = false;
            // A tag goes under the first eBay specific name, in key order, that its group
            // contains, ignoring case. Otherwise its own group name is used, as for every tag
            // until the load in getChildView has answered.
            for (String key : _ebayspecifics.keySet())
            {
              if (tag.getGroup().toLowerCase().contains(key.toLowerCase()))
              {
                selectedspecifics.put(key, tag.getTitle());
                added = true;
                break;
              }
            }
            if (!added)
            {
              selectedspecifics.put(tag.getGroup(), tag.getTitle());
            }
          }
          // Selected MPN rows are collected apart so that current and old numbers merge into one
          // sorted, de-duplicated value; for example, mpns {B2, A1} and old {A0} give "A0;A1;B2".
          Set<String> mpns = new TreeSet<>();
          Set<String> old = new TreeSet<>();
          Set<String> allmpns = new TreeSet<>();
          for (final Integer sel : _selectedspecs)
          {
            // sel is a row index into _suggested, equal to the child position when the row was
            // selected.
            _suggested.moveToPosition(sel);
            String name = _suggested.getString(2);
            if (name.equals(MPNUMBER))
            {
              mpns.add(_suggested.getString(3));
              String oldmpn = _suggested.getString(4);
              if (oldmpn != null && !oldmpn.isEmpty())
              {
                old.add(oldmpn);
              }
            }
            else
            {
              selectedspecifics.put(name, _suggested.getString(3));
            }
          }
          allmpns.addAll(mpns);
          allmpns.addAll(old);
          if (!allmpns.isEmpty())
          {
            selectedspecifics.put(MPNUMBER, Joiner.on(';').join(allmpns));
          }
          // Custom rows are added only when both name and value are filled. A TreeMultimap
          // collapses duplicate name/value pairs.
          for (int j : _customnames.keySet())
          {
            if (specfilled(j))
            {
              selectedspecifics.put(_customnames.get(j), _customvalues.get(j));
            }
          }
          // mListener is the host, set in onAttach and cleared in onDetach.
          mListener.specificSelected(newtitle, selectedspecifics);
        }
        return true;
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_specifics, container, false);
  }

  /**
   * The host must implement SpecificListener; any other host fails at attach time with a
   * RuntimeException.
   */
  @Override
  public void onAttach(Context activity)
  {
    super.onAttach(activity);

    // If parent activity implement callbacks, set it as the listener
    if (activity instanceof SpecificListener)
    {
      mListener = (SpecificListener) activity;
    }
    else
    {
      throw new RuntimeException(activity.toString() + " must implement SpecificListener");
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Drops the host reference once the fragment is detached.
    mListener = null;
  }
}
