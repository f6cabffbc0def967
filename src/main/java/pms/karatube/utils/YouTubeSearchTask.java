package pms.karatube.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pms.karatube.gui.MainActivity;
import pms.karatube.gui.MainApplication;
import pms.karatube.playlist.Song;
import pms.karatube.playlist.SongList;
import pms.songstube.R;

public class YouTubeSearchTask extends AsyncTask {
	
	/**
	 * Paging state is static so a later task created with only the activity continues the previous
	 * query from the stored page token.
	 */
	private static String pageToken = "";
	
	private static String lastQuery = "";
	private static String query = "";
	private static boolean noResults;
	/**
	 * Each task keeps its own kind, so a page load still running when a new query starts neither
	 * lends the new query its page token nor delivers its page as a new search.
	 */
	private final boolean newSearch;
	
	private final MainActivity activity;
	
    public YouTubeSearchTask(MainActivity activity) {
    	this.activity = activity;
    	
    	// A task built without a query reuses the shared query and pageToken as the next page of
    	// the same search.
    	newSearch = false;
    }
    
    /**
     * Starting a new query resets paging and clears noResults, which otherwise blocks every later
     * startSearch.
     */
    public YouTubeSearchTask(MainActivity activity, String query) {
    	this.activity = activity;
    	YouTubeSearchTask.query = query;

    	pageToken = "";
    	
    	newSearch = true;
    	noResults = false;
    }
    
    protected List<SearchResult> search(String... params) {
    	SearchListResponse searchResults = null;
        try {
            /*
             * The YouTube object is used to make all API requests. The last
             * argument is required, but because we don't need anything
             * initialized when the HttpRequest is initialized, we override
             * the interface and provide a no-op function.
             */
            final YouTube youtube = new YouTube.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), new HttpRequestInitializer() {
                public void initialize(HttpRequest request) throws IOException {
                }
            }).setApplicationName(activity.getString(R.string.app_name))
              .setRootUrl(Preferences.getInstance().getStringWithDefault("key_youtube_root_url", YouTube.DEFAULT_ROOT_URL)).build();

            final String queryTerm = params[0];

            //Define the API request for retrieving search results.
            final YouTube.Search.List search = youtube.search().list("id,snippet");

            //Set the developer key for non-authenticated requests.
            search.setKey("YOUR_YOUTUBE_API_KEY");

            //Restrict the search results to only include videos.
            search.setType("video");
            //Restrict embeddable 
            search.setVideoEmbeddable("true");
            //Restrict syndicated
            search.setVideoSyndicated("true");
            //Set Safe Search level
            search.setSafeSearch("moderate");
            //To increase efficiency, only retrieve the fields that the application uses.
            search.setFields("items(id/kind,id/videoId,snippet/title),nextPageToken");	
            search.setMaxResults(25L);
            search.setQ(queryTerm);
            search.setPageToken(newSearch ? "" : pageToken);
            Log.d("songstube", "YouTube search: " + queryTerm);
            //Call the API.
            searchResults = search.execute();
            // On the last page the token is null, and startSearch then asks for no further page.
            pageToken = searchResults.getNextPageToken();

        } catch (GoogleJsonResponseException e) {
        	e.printStackTrace();
        	// An error answer without JSON details has none, so its HTTP status is logged instead.
        	Log.e("songstube", "There was a service error: " + (e.getDetails() != null ? e.getDetails().getCode() + " : " + e.getDetails().getMessage() : e.getStatusCode() + " : " + e.getStatusMessage()));
        } catch (IOException e) {         
        	Log.e("songstube", "There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
        	Log.e("songstube", Log.getStackTraceString(t));
        }
    	  
        // Errors are only logged; the caller sees an empty list, which deliverResults treats as
        // "no results".
        return (searchResults == null) ? new ArrayList() : searchResults.getItems();
    }
    
    protected void deliverResults(List<SearchResult> searchItems) {
    	
    	// Empty results set noResults, so more-page requests stop until a new query is given.
    	if (searchItems == null || searchItems.size() <= 0) {
    		noResults = true;
    		//No results
    		activity.addSongsToQueue(null, newSearch);
	    	return;
	    }
    	
    	final List<Song> songs = new ArrayList<Song>(searchItems.size());
    	final SongList favourites = MainApplication.getPlaylistStore().getFavourites();

    	for (final SearchResult searchItem : searchItems) {
	    	final Song song = new Song();

	        final ResourceId rId = searchItem.getId();	    	
	        // Confirm that the result represents a video. Otherwise, the
	        // item will not contain a video ID.
	        if (rId.getKind().equals("youtube#video")) {
	            song.setEncryptedPath(rId.getVideoId());
		        song.setTitle(searchItem.getSnippet().getTitle());
		        song.setPlaying(true);
		        
		        // Results already in favourites arrive pre-selected.
		        if (favourites.containsSong(song)) {
               		song.setSelected(true);
               	}
		        
		        //Add
		        songs.add(song);
	        }	        
    	}
    	
    	noResults = false;
    	activity.addSongsToQueue(songs, newSearch);
    }

	public void startSearch(boolean forceStart) {
		// A query equal to the last one only runs when forced; an AsyncTask can execute once, so
		// each call needs a new task. A next page is asked for only while there is a page token.
		if (!noResults && (newSearch || pageToken != null) && (forceStart || !lastQuery.equals(query))) {
			Analytics.getInstance().logStringEvent("search_youtube", query);
			lastQuery = query;
			this.execute(new String[] { query });
		}
	}
	
    @Override
	protected Object doInBackground(Object... objects) {
		return search((String[])objects);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResults((List<SearchResult>) result);
	}

}
