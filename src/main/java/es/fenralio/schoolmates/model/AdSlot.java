/*
 * Plain data holder for an ad slot. Its public nullable fields hold scheduling and targeting
 * numbers, image items, a URL and a display name, and the class extends PlaceholderMarker.
 */
package es.fenralio.schoolmates.model;

import es.fenralio.schoolmates.PlaceholderMarker;
import es.fenralio.schoolmates.main.post.ImageItem;

import java.util.List;

public final class AdSlot extends PlaceholderMarker
{
    public List<String> tab_list;


    public Long days_of_week;


    public Long end_time;


    public Long id;


    public Long locations;


    public Long start_time;


    public Long status;


    public Long time_sections;


    public Long user_agents;


    public List<ImageItem> image;


    public String url;


    public String company_name;
}
