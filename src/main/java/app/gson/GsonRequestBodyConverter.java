package app.gson;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
 /**
  * The declared charset must match the writer's charset below, or the server would decode the
  * bytes wrongly.
  */
 private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
 private static final Charset UTF_8 = Charset.forName("UTF-8");

 private final Gson gson;
 private final TypeAdapter<T> adapter;

 GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
  this.gson = gson;
  this.adapter = adapter;
 }

 @Override public RequestBody convert(T value) throws IOException {
  Buffer buffer = new Buffer();
  Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
  JsonWriter jsonWriter = gson.newJsonWriter(writer);
  adapter.write(jsonWriter, value);
  // Closing flushes the OutputStreamWriter's buffered characters into the buffer. Reading readByteString()
  // before this could return a truncated body.
  jsonWriter.close();
  return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
 }
}
