/*
 * Book is a JPA entity fixture that exercises every option of @FieldSource: the default types, a
 * narrowed set, a reference with extra fields, and an unannotated field. The test checks each of
 * these in the generated output.
 */
package demo.model;

import com.pellelio.cip.gradle.plugin.annotation.FieldDesc;
import com.pellelio.cip.gradle.plugin.annotation.FieldSource;
import com.pellelio.cip.gradle.plugin.annotation.SourceType;

import javax.persistence.Entity;

@Entity
public class Book {
    @FieldSource
    private String id;

    @FieldSource({SourceType.Search, SourceType.Save, SourceType.List, SourceType.Detail})
    private String title;

    @FieldSource({SourceType.Save, SourceType.Detail})
    private String summary;

    /**
     * Pages are listed only in List, and the test asserts that the detail, search, save and
     * request classes never contain "Pages".
     */
    @FieldSource({SourceType.List})
    private int pages;

    /**
     * With reference = true, generated params hold authorId rather than an Author. Each moreFields
     * entry adds author plus its capitalised name: authorName is a String by default and
     * authorBirthYear is an Integer. birthYear has no field on Author, so the FieldDesc alone
     * supplies its name and type.
     */
    @FieldSource(value = {SourceType.Save, SourceType.Search}, reference = true, moreFields = {@FieldDesc(name = "name"), @FieldDesc(name = "birthYear", type = Integer.class)})
    private Author author;

    private String internalNote;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public String getInternalNote() {
        return internalNote;
    }

    public void setInternalNote(String internalNote) {
        this.internalNote = internalNote;
    }
}
