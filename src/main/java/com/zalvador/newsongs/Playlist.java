/*
 * Holds the track list that the player walks, together with the code that builds and persists it.
 * PlaylistExpander turns the four resource arrays into AudioItems, fetching remote M3U or PLS
 * files with blocking HTTP calls, so expand must run off the main thread. Its build() makes a
 * Playlist with a fresh shuffle order and item 0 current. PlaylistLoader reads and writes such a
 * Playlist as JSON in app storage, and the Playlist(PlaylistLoader, Context) constructor copies
 * what was loaded and reloads the definition arrays from resources. next and previous move
 * currentIndex through playOrder, which redraws the shuffle order whenever it no longer fits the
 * items.
 */
package com.zalvador.newsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current track, a play order and the definition it was built from. The
 * definition is four parallel string arrays (files, titles, descriptions, track types); a files
 * entry is an asset file name, an http(s) address of an audio file or stream, or an http(s)
 * address of a remote M3U or PLS playlist whose tracks are fetched by the PlaylistExpander.
 */
public class Playlist
{

  /** The play order */
  public enum ShuffleMode
  {
    SEQUENTIAL, SHUFFLE
  }

  /** What happens after a track ends by itself */
  public enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  /** How the playlist came about */
  public enum CreationMode
  {
    AUTOMATIC, MANUAL
  }

  /** Why the playlist moves to another track: a user command or the end of a track */
  public enum AdvanceType
  {
    MANUAL, AUTOMATIC
  }

  /** The asset folder of the tracks of playlists built from the definition arrays */
  static final String ASSET_FOLDER = "audio";

  /**
   * Set to the playlist id by build; read back from JSON by the loader.
   */
  public String name;

  /**
   * Compared by matches to tell playlists apart; may be null.
   */
  public String id;

  /**
   * The owner's class name, taken from the expander's context by default.
   */
  public String className;

  /** The asset folder the asset tracks are played from, "" for the assets root */
  public String folder = "";

  /**
   * Only SHUFFLE changes playOrder; the shuffle order is kept even while this is SEQUENTIAL.
   */
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

  public CreationMode creationMode = CreationMode.AUTOMATIC;

  /**
   * Consulted only for AUTOMATIC advances in next.
   */
  public RepeatMode repeatMode = RepeatMode.OFF;

  /**
   * Carried through copies and JSON unchanged.
   */
  public int flags;

  /**
   * The playable tracks; they can outnumber entries after expansion, e.g. one PLS entry listing
   * three streams gives three items.
   */
  public List<AudioItem> items = new ArrayList<AudioItem>();

  /** A permutation of the item indexes, followed when shuffleMode is SHUFFLE */
  public List<Integer> shuffleOrder = new ArrayList<Integer>();

  public AudioService.State playerState = AudioService.State.Stopped;

  /** The definition entries, one per files entry, the items were built from */
  public List<AudioItem> entries = new ArrayList<AudioItem>();

  /**
   * The raw definition arrays, stored as given; titles, descriptions and trackTypes may be shorter
   * than files (see textAt).
   */
  public String[] files;

  public String[] titles;

  public String[] descriptions;

  public String[] trackTypes;

  /** The index of the current item, -1 for none */
  private int currentIndex = -1;

  /**
   * Used by build and fromJson, which fill the fields themselves.
   */
  private Playlist()
  {
  }

  /**
   * Create a playlist from the data a PlaylistLoader has read (an empty one when it has read
   * none), with the definition arrays of the app's resources.
   *
   * @param loader
   *          The loader, normally after a successful load
   * @param context
   *          The context whose resources hold the definition arrays
   */
  public Playlist(PlaylistLoader loader, Context context)
  {
    // A loader that failed or was cancelled has a null playlist, so only the definition arrays and
    // the defaults are set.
    Playlist source = loader.playlist;

    if (source != null)
    {
      name = source.name;
      id = source.id;
      className = source.className;
      folder = source.folder;
      shuffleMode = source.shuffleMode;
      creationMode = source.creationMode;
      repeatMode = source.repeatMode;
      flags = source.flags;
      // The lists are copied, so later changes here leave the loader's lists untouched; the
      // AudioItems themselves are shared.
      items = new ArrayList<AudioItem>(source.items);
      shuffleOrder = new ArrayList<Integer>(source.shuffleOrder);
      currentIndex = source.currentIndex;
    }

    Resources resources = context.getResources();
    files = resources.getStringArray(R.array.Audio547323_track_files);
    titles = resources.getStringArray(R.array.Audio547323_track_titles);
    descriptions = resources.getStringArray(R.array.Audio547323_track_descriptions);
    trackTypes = resources.getStringArray(R.array.Audio547323_track_types);
    // entries are rebuilt from the current resources, never loaded from the file.
    entries = makeEntries(files, titles, descriptions, trackTypes);
    // Repairs a loaded currentIndex or shuffle order that doesn't fit the loaded items; the
    // boolean result is ignored here.
    mend();
  }

  /**
   * Check the playlist that the playlist manager shares with the screen and the service (the one
   * about to be handed to the service) and mend what does not fit its items: a current index
   * outside the list, or a shuffle order that is not a permutation of the item indexes.
   *
   * @return True if the shared playlist was consistent or there is none, false if it was mended
   */
  public static boolean validate()
  {
    // mend changes the shared object in place, so every holder of it sees the repair.
    Playlist shared = Audio547323_PlaylistManager.getCurrentPlaylist();
    return shared == null || shared.mend();
  }

  /**
   * Tell whether the definition arrays hold an entry that must be expanded: a remote playlist.
   *
   * @param context
   *          The context whose resources hold the definition arrays
   * @return True if a files entry is an http(s) address of an M3U or PLS file
   */
  public static boolean isExpandable(Context context)
  {
    // Re-reads the files array from resources on each call; a single remote playlist entry is
    // enough.
    for (String file : context.getResources().getStringArray(R.array.Audio547323_track_files))
    {
      if (isPlaylistFile(file))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return True if the address is http(s) and its path ends in .m3u or .pls (in any case)
   */
  static boolean isPlaylistFile(String uri)
  {
    String path = AudioItem.normalizeUri(uri).toLowerCase(Locale.US).split("[?#]", 2)[0];
    return (path.startsWith("http://") || path.startsWith("https://"))
           && (path.endsWith(".m3u") || path.endsWith(".pls"));
  }

  /**
   * @return True if the other playlist is there and has the same id
   */
  public boolean matches(Playlist other)
  {
    // ObjectUtils.equal lets two playlists with null ids match.
    return other != null && ObjectUtils.equal(id, other.id);
  }

  public int size()
  {
    return items.size();
  }

  public boolean isValidIndex(int index)
  {
    return index >= 0 && index < size();
  }

  /**
   * @return The item at the index, or null if the index is not valid
   */
  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /**
   * @return The address of the item at the index, or null if the index is not valid
   */
  public String getUri(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /**
   * @return The index of the current item, or -1 if there is none
   */
  public int getCurrentIndex()
  {
    // items is public and can change directly, so currentIndex is checked against the size on
    // every read.
    return isValidIndex(currentIndex) ? currentIndex : -1;
  }

  /**
   * Make the item at the index the current one; an index outside the list leaves none current.
   */
  public void setCurrentIndex(int index)
  {
    // E.g. setCurrentIndex(5) on a 3-item list stores -1.
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isCurrentIndex(int index)
  {
    // The -1 test keeps isCurrentIndex(-1) false when nothing is current.
    return index != -1 && getCurrentIndex() == index;
  }

  /**
   * @return The current item, or null if there is none
   */
  public AudioItem getCurrentItem()
  {
    return getItem(getCurrentIndex());
  }

  /**
   * Move to the track before the current one in the play order, wrapping to the last. With no
   * current track the last one in the play order becomes current.
   *
   * @return The new current index, or -1 if the list is empty
   */
  public int previous()
  {
    int size = size();

    if (size == 0)
    {
      currentIndex = -1;
      return -1;
    }

    List<Integer> order = playOrder();
    // With nothing current, position is -1 and takes the same branch as position 0: both go to the
    // last item in play order.
    int position = order.indexOf(getCurrentIndex());
    // With order [2, 0, 1] and current item 0, position 1 becomes 0 and item 2 is current; from
    // item 2, position 0 wraps to 2, making item 1 current.
    position = position <= 0 ? size - 1 : position - 1;
    currentIndex = order.get(position);
    return currentIndex;
  }

  /**
   * Move to the next track in the play order. A MANUAL advance always moves on and wraps after
   * the last track. An AUTOMATIC advance follows the repeat mode: OFF stops after the last track,
   * ONE_TRACK stays on the current track, ALL_TRACKS wraps. With no current track the first one in
   * the play order becomes current.
   *
   * @return The new current index, or -1 if there is none
   */
  public int next(AdvanceType advanceType)
  {
    int size = size();

    if (size == 0)
    {
      currentIndex = -1;
      return -1;
    }

    List<Integer> order = playOrder();
    int position = order.indexOf(getCurrentIndex());

    if (position == -1)
    {
      // The first track in play order is chosen whatever the advance type or repeat mode.
      currentIndex = order.get(0);
      return currentIndex;
    }

    if (advanceType == AdvanceType.AUTOMATIC)
    {
      if (repeatMode == RepeatMode.ONE_TRACK)
      {
        // Returns the same index; position was found, so currentIndex is already valid.
        return currentIndex;
      }

      // OFF at the last position ends playback with nothing current, e.g. 3 items in order [1, 2,
      // 0] with current item 0 (position 2) give -1.
      if (repeatMode != RepeatMode.ALL_TRACKS && position == size - 1)
      {
        currentIndex = -1;
        return -1;
      }
    }

    // MANUAL advances and ALL_TRACKS wrap here: with 3 items, position 2 moves to (2 + 1) % 3 = 0.
    currentIndex = order.get((position + 1) % size);
    return currentIndex;
  }

  /**
   * Draw a new random shuffle order over all items.
   */
  public void shuffle()
  {
    // A new list, so a caller holding the old order keeps it unchanged.
    shuffleOrder = indexes();
    Collections.shuffle(shuffleOrder);
  }

  /**
   * @return The item indexes in play order: the shuffle order when shuffling, else 0, 1, 2...
   */
  private List<Integer> playOrder()
  {
    if (shuffleMode == ShuffleMode.SHUFFLE)
    {
      // A stale order, e.g. after items were added, is redrawn here, so shuffling after a list
      // change starts from a new random order.
      if (!isPermutation(shuffleOrder, size()))
      {
        shuffle();
      }
      return shuffleOrder;
    }
    // A fresh list on each call, so every SEQUENTIAL move rebuilds it.
    return indexes();
  }

  /**
   * @return 0, 1, 2... up to the last item index
   */
  private List<Integer> indexes()
  {
    List<Integer> order = new ArrayList<Integer>();

    for (int index = 0; index < size(); index++)
    {
      order.add(index);
    }
    return order;
  }

  /**
   * Mend the current index and the shuffle order when they do not fit the items.
   *
   * @return True if nothing needed mending
   */
  private boolean mend()
  {
    boolean consistent = true;

    // -1 is itself valid here and doesn't count as a repair.
    if (currentIndex != -1 && !isValidIndex(currentIndex))
    {
      currentIndex = -1;
      consistent = false;
    }

    // A null or stale shuffle order is redrawn even in SEQUENTIAL mode.
    if (!isPermutation(shuffleOrder, size()))
    {
      shuffle();
      consistent = false;
    }
    return consistent;
  }

  /**
   * @return True if the order holds each of 0 to size - 1 exactly once
   */
  private static boolean isPermutation(List<Integer> order, int size)
  {
    // An empty order matches size 0, so an empty playlist passes.
    if (order == null || order.size() != size)
    {
      return false;
    }

    boolean[] seen = new boolean[size];

    for (Integer index : order)
    {
      // E.g. [0, 2, 2] for size 3 fails at the second 2, while [2, 0, 1] passes.
      if (index == null || index < 0 || index >= size || seen[index])
      {
        return false;
      }
      seen[index] = true;
    }
    return true;
  }

  /**
   * @return The text at the index, or "" when the array is missing or too short
   */
  private static String textAt(String[] texts, int index)
  {
    // Lets titles, descriptions and types be shorter than files, e.g. 3 files and 2 titles give
    // the third an empty title.
    return texts != null && index < texts.length && texts[index] != null ? texts[index] : "";
  }

  /**
   * Make one entry per files entry of the definition arrays.
   */
  private static List<AudioItem> makeEntries(String[] files,
                                             String[] titles,
                                             String[] descriptions,
                                             String[] trackTypes)
  {
    List<AudioItem> result = new ArrayList<AudioItem>();

    // files must not be null; the other arrays may be.
    for (int index = 0; index < files.length; index++)
    {
      String file = AudioItem.normalizeUri(files[index]);
      String title = textAt(titles, index);
      result.add(new AudioItem(file,
                               title.length() > 0 ? title : fileName(file),
                               textAt(descriptions, index),
                               AudioItem.Type.fromString(textAt(trackTypes, index))));
    }
    return result;
  }

  /**
   * @return The last path segment of an address or file name, or the whole text if it has none
   */
  private static String fileName(String uri)
  {
    String path = uri.split("\\?", 2)[0].replaceAll("/+$", "");
    String name = path.substring(path.lastIndexOf('/') + 1);
    return name.length() > 0 ? name : uri;
  }

  /**
   * Builds a playlist from the definition arrays, fetching the tracks of remote playlist files
   * (M3U or PLS) when expanding.
   */
  public static class PlaylistExpander
  {

    /** The stages of an expansion */
    public enum ExpanderState
    {
      EXPANDED, EXPANDING, BUILDING, IDLE, CANCELLED, FAILED
    }

    /** A numbered FileN= or TitleN= line of a PLS file */
    private static final Pattern PLS_KEY = Pattern.compile("(?i)(file|title)(\\d{1,9})\\s*=(.*)");

    /** Connect and read timeout of a remote playlist fetch */
    private static final int TIMEOUT_MILLISECONDS = 10000;

    /**
     * Becomes both the name and the id of the built playlist.
     */
    public String playlistId;

    public CreationMode creationMode = CreationMode.AUTOMATIC;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public RepeatMode repeatMode = RepeatMode.OFF;

    public String ownerClassName;

    /**
     * Within this class it is written only by moveTo and cancel, under this object's lock, so
     * CANCELLED is never overwritten.
     */
    public volatile ExpanderState state = ExpanderState.IDLE;

    public String[] files;

    public String[] titles;

    public String[] descriptions;

    public String[] trackTypes;

    /** The definition entries, one per files entry */
    private List<AudioItem> entries = new ArrayList<AudioItem>();

    /** The items made by setTracks or expand */
    private List<AudioItem> items = new ArrayList<AudioItem>();

    /** Set by cancel, possibly from another thread */
    private volatile boolean cancelled;

    /** The running remote playlist fetch, disconnected by cancel */
    private volatile HttpURLConnection connection;

    /**
     * @param context
     *          The context the playlist is built for; its class is the default owner class
     */
    public PlaylistExpander(Context context)
    {
      // Only the name is kept, not the context.
      ownerClassName = context.getClass().getName();
    }

    /**
     * @param id
     *          The id of the playlist to build
     * @param entries
     *          The definition entries it was built from before
     */
    public PlaylistExpander(String id, List<AudioItem> entries)
    {
      playlistId = id;

      // A null list leaves entries empty; a given list is copied, so the caller's later changes
      // don't reach it.
      if (entries != null)
      {
        this.entries = new ArrayList<AudioItem>(entries);
      }
    }

    /**
     * Store the definition arrays and make one item per entry, fetching nothing.
     */
    public void setTracks(String[] files,
                          String[] titles,
                          String[] descriptions,
                          String[] trackTypes)
    {
      storeArrays(files, titles, descriptions, trackTypes);
      // items starts as a copy, so later edits to it leave entries alone; remote playlist entries
      // stay unfetched.
      items = new ArrayList<AudioItem>(entries);
    }

    /**
     * Store the definition arrays and make the items in definition order: one per plain entry and
     * one per track listed in each remote playlist entry, which is fetched and parsed. A remote
     * playlist that cannot be fetched or lists no track makes the expansion fail (state FAILED).
     *
     * @return This expander, for build()
     */
    public PlaylistExpander expand(String[] files,
                                   String[] titles,
                                   String[] descriptions,
                                   String[] trackTypes)
    {
      storeArrays(files, titles, descriptions, trackTypes);
      // moveTo does nothing once cancelled, so an earlier cancel keeps the state CANCELLED.
      moveTo(ExpanderState.EXPANDING);
      List<AudioItem> result = new ArrayList<AudioItem>();

      for (AudioItem entry : entries)
      {
        // Checked between entries, so a cancel stops before the next fetch and items keeps its old
        // value.
        if (cancelled)
        {
          return this;
        }

        // Plain entries pass through unchanged, in definition order.
        if (!isPlaylistFile(entry.uri))
        {
          result.add(entry);
          continue;
        }

        try
        {
          List<AudioItem> tracks = fetchTracks(entry);

          // A fetch that a cancel broke off may return a partial list; it is dropped here.
          if (cancelled)
          {
            return this;
          }

          // One empty remote playlist fails the whole expansion, even when the other entries
          // worked.
          if (tracks.isEmpty())
          {
            moveTo(ExpanderState.FAILED);
            return this;
          }
          result.addAll(tracks);
        }
        catch (IOException | RuntimeException e)
        {
          // A cancel breaks the connection off (it may then throw unchecked), which is no failure
          if (!cancelled)
          {
            e.printStackTrace();
          }
          // moveTo keeps CANCELLED when the exception came from a cancel.
          moveTo(ExpanderState.FAILED);
          return this;
        }
      }

      // items changes only after every entry succeeded, so a failed or cancelled expansion leaves
      // the old items.
      items = result;
      // BUILDING tells the caller that build() may follow.
      moveTo(ExpanderState.BUILDING);
      return this;
    }

    /**
     * Make the playlist from the items. The first item is the current one; the shuffle order is
     * drawn at once, so it is ready whenever shuffling is turned on.
     *
     * @return The playlist, or null when the expansion failed or was cancelled
     */
    public Playlist build()
    {
      // The state check lets a build follow setTracks alone, where the state stays IDLE.
      if (cancelled || state == ExpanderState.FAILED)
      {
        return null;
      }

      Playlist playlist = new Playlist();
      playlist.name = playlistId;
      playlist.id = playlistId;
      playlist.className = ownerClassName;
      // Always the audio asset folder, whatever folder a loaded playlist had.
      playlist.folder = ASSET_FOLDER;
      playlist.shuffleMode = shuffleMode;
      playlist.creationMode = creationMode;
      playlist.repeatMode = repeatMode;
      playlist.items = new ArrayList<AudioItem>(items);
      playlist.entries = new ArrayList<AudioItem>(entries);
      // The arrays are shared with this expander, not copied.
      playlist.files = files;
      playlist.titles = titles;
      playlist.descriptions = descriptions;
      playlist.trackTypes = trackTypes;
      // Must come after items is set, since shuffle draws over size().
      playlist.shuffle();
      // With no items, index 0 is invalid and nothing is current.
      playlist.setCurrentIndex(0);
      // If a cancel landed after the check above, moveTo leaves CANCELLED, yet the playlist is
      // still returned.
      moveTo(ExpanderState.EXPANDED);
      return playlist;
    }

    /**
     * Stop the expansion: no further entry is fetched and a running fetch is broken off.
     */
    public void cancel()
    {
      // Flag and state change together under the lock, so a concurrent moveTo can't set a state
      // between them.
      synchronized (this)
      {
        cancelled = true;
        state = ExpanderState.CANCELLED;
      }

      // Read once into a local, because fetchTracks may clear the field at any moment.
      HttpURLConnection running = connection;

      if (running != null)
      {
        // A blocked connect or read then ends in an exception or end of stream, both of which
        // expand handles.
        running.disconnect();
      }
    }

    public boolean isCancelled()
    {
      return cancelled;
    }

    /**
     * Set the state unless the expansion was cancelled.
     */
    private synchronized void moveTo(ExpanderState newState)
    {
      if (!cancelled)
      {
        state = newState;
      }
    }

    private void storeArrays(String[] files,
                             String[] titles,
                             String[] descriptions,
                             String[] trackTypes)
    {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = trackTypes;
      // Rebuilds entries on every call, replacing any given to the constructor.
      entries = makeEntries(files, titles, descriptions, trackTypes);
    }

    /**
     * Fetch a remote playlist entry and list its tracks, each with the entry's description and
     * type.
     *
     * @throws IOException
     *           When the fetch fails or the server answers with an error
     */
    private List<AudioItem> fetchTracks(AudioItem entry) throws IOException
    {
      // The cast relies on the address being http(s), which isPlaylistFile checked for every entry
      // expand passes in.
      HttpURLConnection fetch = (HttpURLConnection) new URL(entry.uri).openConnection();
      // Published before connecting, so a cancel during the connect can already disconnect it.
      connection = fetch;

      try
      {
        fetch.setConnectTimeout(TIMEOUT_MILLISECONDS);
        fetch.setReadTimeout(TIMEOUT_MILLISECONDS);
        // Redirects are followed; fetch.getURL() below then gives the final address that relative
        // tracks are resolved against.
        fetch.setInstanceFollowRedirects(true);
        int code = fetch.getResponseCode();

        if (code < 200 || code >= 300)
        {
          throw new IOException("HTTP " + code + " for " + entry.uri);
        }

        List<String> lines = new ArrayList<String>();
        // Decoded as UTF-8 whatever charset the server declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(fetch.getInputStream(),
                                                                         "UTF-8"));
        try
        {
          String line;

          // Stops reading on cancel, leaving a partial list that expand discards.
          while (!cancelled && (line = reader.readLine()) != null)
          {
            lines.add(line);
          }
        }
        finally
        {
          reader.close();
        }

        return parseTracks(lines, fetch.getURL(), entry);
      }
      finally
      {
        // Runs on every path; the field is cleared before disconnect, so a later cancel finds no
        // connection.
        connection = null;
        fetch.disconnect();
      }
    }

    /**
     * Parse a PLS ([playlist], FileN=, TitleN=) or M3U (#EXTINF:length,Title before each
     * address) text. Relative addresses are resolved against the playlist's address; blank lines,
     * comments and addresses that are not http(s) are skipped.
     */
    private static List<AudioItem> parseTracks(List<String> lines, URL base, AudioItem entry)
    {
      List<AudioItem> tracks = new ArrayList<AudioItem>();
      // A leading byte-order mark is removed so that [playlist] still matches.
      String first = lines.isEmpty() ? "" : lines.get(0).replace("\uFEFF", "").trim();

      // Either a .pls path or a [playlist] first line selects PLS; everything else is read as M3U.
      if (base.getPath().toLowerCase(Locale.US).endsWith(".pls") || "[playlist]".equalsIgnoreCase(first))
      {
        // TreeMaps order the tracks by number, not by line order, e.g. File2 before File10.
        Map<Integer, String> addresses = new TreeMap<Integer, String>();
        Map<Integer, String> names = new TreeMap<Integer, String>();

        for (String line : lines)
        {
          Matcher key = PLS_KEY.matcher(line.trim());

          // A repeated number keeps its last line; a TitleN without a FileN adds nothing.
          if (key.matches())
          {
            (key.group(1).equalsIgnoreCase("file") ? addresses : names).put(Integer.valueOf(key.group(2)),
                                                                             key.group(3).trim());
          }
        }

        for (Map.Entry<Integer, String> address : addresses.entrySet())
        {
          // A number with no TitleN passes a null title, which addTrack replaces with the file
          // name.
          addTrack(tracks, base, address.getValue(), names.get(address.getKey()), entry);
        }
      }
      else
      {
        String title = null;

        for (String line : lines)
        {
          String text = line.replace("\uFEFF", "").trim();

          if (text.length() == 0)
          {
            continue;
          }

          // The title is everything after the first comma, e.g. #EXTINF:215,Artist - Song gives
          // Artist - Song; no comma gives null.
          if (text.toUpperCase(Locale.US).startsWith("#EXTINF:"))
          {
            int comma = text.indexOf(',');
            title = comma != -1 ? text.substring(comma + 1).trim() : null;
          }
          else if (!text.startsWith("#"))
          {
            addTrack(tracks, base, text, title, entry);
            // A title applies to the next address only.
            title = null;
          }
        }
      }
      return tracks;
    }

    private static void addTrack(List<AudioItem> tracks,
                                 URL base,
                                 String address,
                                 String title,
                                 AudioItem entry)
    {
      try
      {
        URL url = new URL(base, address);
        String protocol = url.getProtocol().toLowerCase(Locale.US);

        // Addresses with other schemes, e.g. file:, are dropped.
        if (!"http".equals(protocol) && !"https".equals(protocol))
        {
          return;
        }

        String uri = url.toString();
        tracks.add(new AudioItem(uri,
                                 title != null && title.length() > 0 ? title : fileName(uri),
                                 entry.description,
                                 entry.type));
      }
      catch (MalformedURLException e)
      {
        // Not an address: skipped
      }
    }
  }

  /**
   * Reads a playlist from, and writes it to, an app file holding JSON.
   */
  public static class PlaylistLoader
  {

    /** The stages of a load or save */
    public enum LoaderState
    {
      LOADING, SAVING, DONE, FAILED, CANCELLED
    }

    /** Set to CANCELLED by another thread to stop a load */
    public volatile LoaderState state;

    /** When the loaded file was saved, or when this loader saved, in milliseconds */
    public long timestamp;

    /** The playlist read by load, or the one to save */
    private Playlist playlist;

    /**
     * Create a loader for load.
     */
    public PlaylistLoader()
    {
      state = LoaderState.LOADING;
    }

    /**
     * Create a loader for save.
     */
    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
      state = LoaderState.SAVING;
    }

    public boolean isCancelled()
    {
      return state == LoaderState.CANCELLED;
    }

    /**
     * Read a playlist file from app storage. The state ends as DONE, FAILED or CANCELLED.
     *
     * @throws java.io.FileNotFoundException
     *           When the file is absent
     * @throws IOException
     *           When the file cannot be read or is not a playlist
     */
    public void load(Context context, String fileName) throws IOException
    {
      // A loader cancelled before load starts opens no file, and its state stays CANCELLED.
      if (isCancelled())
      {
        return;
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      InputStream in = context.openFileInput(fileName);

      try
      {
        byte[] buffer = new byte[8192];
        int count;

        while ((count = in.read(buffer)) != -1)
        {
          // Checked after each read of up to 8192 bytes; returning leaves playlist and timestamp
          // unchanged.
          if (isCancelled())
          {
            return;
          }
          bytes.write(buffer, 0, count);
        }
      }
      catch (IOException e)
      {
        // fail keeps CANCELLED if another thread cancelled in the meantime.
        fail();
        throw e;
      }
      finally
      {
        in.close();
      }

      try
      {
        // The whole file is parsed as one JSON object, decoded as UTF-8 to match save.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Playlist loaded = fromJson(json);

        // A cancel during parsing discards the result, so playlist and timestamp keep their old
        // values.
        if (isCancelled())
        {
          return;
        }
        playlist = loaded;
        // A file without a timestamp gives 0.
        timestamp = json.optLong("timestamp", 0L);
        state = LoaderState.DONE;
      }
      catch (JSONException | IllegalArgumentException e)
      {
        fail();
        throw new IOException("Not a playlist file: " + fileName, e);
      }
    }

    /**
     * Write the playlist given to the constructor as UTF-8 JSON, stamped with the current time.
     *
     * @throws IOException
     *           When there is no playlist or the stream fails
     */
    public void save(DataOutputStream out) throws IOException
    {
      // A loader made for load has a playlist only after a successful load; saving then writes
      // what was loaded.
      if (playlist == null)
      {
        throw new IOException("No playlist to save");
      }

      try
      {
        // timestamp is set even when the write then fails.
        timestamp = System.currentTimeMillis();
        // Written as raw UTF-8 bytes, not through writeUTF, so load can read the file back as
        // plain JSON text.
        out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
      }
      catch (JSONException e)
      {
        throw new IOException("Playlist cannot be written", e);
      }
    }

    private void fail()
    {
      if (!isCancelled())
      {
        state = LoaderState.FAILED;
      }
    }

    private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
    {
      JSONObject json = new JSONObject();
      json.put("timestamp", timestamp);
      // orNull writes JSON null for a null field, which stringOf reads back as null.
      json.put("name", orNull(playlist.name));
      json.put("id", orNull(playlist.id));
      json.put("className", orNull(playlist.className));
      json.put("folder", orNull(playlist.folder));
      json.put("shuffleMode", playlist.shuffleMode.name());
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("creationMode", playlist.creationMode.name());
      json.put("flags", playlist.flags);
      // getCurrentIndex writes -1 for a stale index, so the file never holds an index outside the
      // items.
      json.put("currentIndex", playlist.getCurrentIndex());
      JSONArray order = new JSONArray();

      if (playlist.shuffleOrder != null)
      {
        for (Integer index : playlist.shuffleOrder)
        {
          order.put(index);
        }
      }
      json.put("shuffleOrder", order);
      JSONArray items = new JSONArray();

      // Only items are saved; entries and the definition arrays are rebuilt from resources when
      // loading.
      for (int index = 0; index < playlist.size(); index++)
      {
        AudioItem item = playlist.getItem(index);
        JSONObject track = new JSONObject();
        track.put("title", orNull(item.title));
        track.put("uri", orNull(item.uri));
        track.put("description", orNull(item.description));
        track.put("album", orNull(item.album));
        track.put("artist", orNull(item.artist));
        track.put("year", orNull(item.year));
        // Saved in lower case for AudioItem.Type.fromString to read back.
        track.put("type", item.type.name().toLowerCase(Locale.US));
        items.put(track);
      }
      json.put("items", items);
      return json;
    }

    /**
     * @throws IllegalArgumentException
     *           When a mode is not one of its enum's names
     */
    private static Playlist fromJson(JSONObject json) throws JSONException
    {
      Playlist playlist = new Playlist();
      playlist.name = stringOf(json, "name");
      playlist.id = stringOf(json, "id");
      playlist.className = stringOf(json, "className");
      String folder = stringOf(json, "folder");
      // A missing or null folder becomes "", the assets root.
      playlist.folder = folder != null ? folder : "";
      // A missing mode falls back to its default; a present but unknown name throws
      // IllegalArgumentException.
      playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode",
                                                                ShuffleMode.SEQUENTIAL.name()));
      playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode",
                                                              RepeatMode.OFF.name()));
      playlist.creationMode = CreationMode.valueOf(json.optString("creationMode",
                                                                  CreationMode.AUTOMATIC.name()));
      playlist.flags = json.optInt("flags", 0);
      JSONArray items = json.optJSONArray("items");

      if (items != null)
      {
        for (int index = 0; index < items.length(); index++)
        {
          // A non-object entry throws JSONException, which fails the whole load.
          JSONObject track = items.getJSONObject(index);
          // Missing text fields become "", unlike name, id and className, which stay null.
          AudioItem item = new AudioItem(textOf(track, "uri"),
                                         textOf(track, "title"),
                                         textOf(track, "description"),
                                         AudioItem.Type.fromString(textOf(track, "type")));
          item.album = textOf(track, "album");
          item.artist = textOf(track, "artist");
          item.year = textOf(track, "year");
          playlist.items.add(item);
        }
      }

      JSONArray order = json.optJSONArray("shuffleOrder");

      if (order != null)
      {
        for (int index = 0; index < order.length(); index++)
        {
          // Read as stored, even if it doesn't fit the items; the Playlist(PlaylistLoader,
          // Context) constructor mends it. A non-number throws JSONException.
          playlist.shuffleOrder.add(order.getInt(index));
        }
      }

      // Set after the items are filled, since setCurrentIndex checks against their count, e.g. 4
      // with 3 items gives -1.
      playlist.setCurrentIndex(json.optInt("currentIndex", -1));
      return playlist;
    }

    private static Object orNull(String text)
    {
      return text != null ? text : JSONObject.NULL;
    }

    /**
     * @return The string under the key, or null when it is absent or null
     */
    private static String stringOf(JSONObject json, String key) throws JSONException
    {
      // has and isNull together treat an explicit JSON null like an absent key.
      return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
    }

    /**
     * @return The string under the key, or "" when it is absent or null
     */
    private static String textOf(JSONObject json, String key) throws JSONException
    {
      String text = stringOf(json, key);
      return text != null ? text : "";
    }
  }
}
