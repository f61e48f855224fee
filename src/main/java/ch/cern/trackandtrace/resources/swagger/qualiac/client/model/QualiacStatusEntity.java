/*
 * A closed set of object statuses whose JSON form is the constant's string value. The nested Gson
 * Adapter, registered through @JsonAdapter, writes getValue() and reads text back through
 * fromValue.
 */
package ch.cern.trackandtrace.resources.swagger.qualiac.client.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Status of the object.
 */
@JsonAdapter(QualiacStatusEntity.Adapter.class)
public enum QualiacStatusEntity {
  
  OPEN("OPEN"),
  
  LOADED("LOADED"),
  
  RECEIVED("RECEIVED"),
  
  DELIVERED("DELIVERED"),
  
  FAIL("FAIL"),
  
  SUCCESS("SUCCESS"),
  
  FAILED("FAILED");

  private String value;

  QualiacStatusEntity(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  /**
   * Scans the constants in declaration order with an exact, case-sensitive match; text that
   * matches no value, e.g. "open", yields null rather than an exception.
   */
  public static QualiacStatusEntity fromValue(String text) {
    for (QualiacStatusEntity b : QualiacStatusEntity.values()) {
      if (String.valueOf(b.value).equals(text)) {
        return b;
      }
    }
    return null;
  }

  public static class Adapter extends TypeAdapter<QualiacStatusEntity> {
    @Override
    public void write(final JsonWriter jsonWriter, final QualiacStatusEntity enumeration) throws IOException {
      // Writes the wire string held in value, not the constant's Java name.
      jsonWriter.value(enumeration.getValue());
    }

    @Override
    public QualiacStatusEntity read(final JsonReader jsonReader) throws IOException {
      // Any string that matches no constant deserialises to a null field instead of failing the
      // parse.
      String value = jsonReader.nextString();
      return QualiacStatusEntity.fromValue(String.valueOf(value));
    }
  }
}
