/*
 * Author is a MongoDB document whose fields carry @FieldSource to choose the generated classes
 * each one appears in. The test copies this package, with Book, into a temporary project as its
 * input.
 */
package demo.model;

import com.pellelio.cip.gradle.plugin.annotation.FieldSource;
import com.pellelio.cip.gradle.plugin.annotation.SourceType;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class Author {
    @FieldSource
    private String id;

    /**
     * Save is missing here, so name appears in the search, list and detail classes but not in save
     * classes.
     */
    @FieldSource({SourceType.Search, SourceType.List, SourceType.Detail})
    private String name;

    @FieldSource({SourceType.Save, SourceType.Detail})
    private String biography;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }
}
