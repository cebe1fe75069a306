package c.b.a;

import a.t;
import a.z;

import b.c_2;

import c.d_2;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

final class b_2<T> implements d_2 {
 /**
  * The declared charset must match the writer's charset below, or the server would decode the
  * bytes wrongly.
  */
 private static final t a_5 = t.a("application/json; charset=UTF-8");
 private static final Charset b = Charset.forName("UTF-8");

 private final Gson c;
 private final TypeAdapter<T> d;

 b_2(Gson gson, TypeAdapter<T> adapter) {
  this.c = gson;
  this.d = adapter;
 }

 @Override public Object a(Object value) throws IOException {
  // Unchecked cast; a value of the wrong type fails inside the adapter's write.
  return b((T) value);
 }

 public z b(T value) throws IOException {
  c_2 buffer = new c_2();
  Writer writer = new OutputStreamWriter(buffer.d(), b);
  JsonWriter jsonWriter = c.newJsonWriter(writer);
  d.write(jsonWriter, value);
  // Closing flushes the OutputStreamWriter's buffered characters into the buffer. Reading p()
  // before this could return a truncated body.
  jsonWriter.close();
  return z.a(a_5, buffer.p());
 }
}
