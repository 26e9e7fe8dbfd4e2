/*
 * One language record that Gson fills from the languages response, with its translation project
 * URIs.
 */
package net.wellevo.matchup.translate.models;

import java.util.List;

public class LanguageDTO {

    public List<String> translation_projects;
    public String fullname, code, resource_uri;

}
