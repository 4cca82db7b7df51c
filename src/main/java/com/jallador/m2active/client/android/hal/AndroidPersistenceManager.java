/*
 * Keeps client data as one file per storage id under the application's private files directory.
 * Every store builds its whole byte array in memory and hands it to write(), which replaces the
 * file. Every retrieve goes through read(), which loads a whole file or reports it missing, and
 * parses the bytes back. I/O failures become StreamException, while unreadable content becomes
 * ClientException.
 */
package com.jallador.m2active.client.android.hal;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.errors.ClientException;
import com.jallador.m2active.client.errors.ProtocolException;
import com.jallador.m2active.client.errors.StreamException;
import com.jallador.m2active.client.messages.Messages;
import com.jallador.m2active.client.platform.Storage;
import com.jallador.m2active.client.runtime.Serializer;
import com.jallador.proto.Message;
import com.jallador.proto.MessageReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Storage in files under the application's files directory; an id is a relative path
 * ("modules/main", "images/x"). Tables are kept as Serializer Options, images and fonts as their
 * message bytes, functions as VM bytecode. Reading a missing file gives null.
 */
public class AndroidPersistenceManager implements Storage {

	/** The file for a storage id. */
	public static File pathToFile(String name) {
		// An id with slashes maps to subdirectories, for example "images/x" to images/x under the
		// files directory.
		return new File(M2ActiveClient.activeClient.getFilesDir(), name);
	}

	private static void write(String id, byte[] data) throws StreamException {
		File file = pathToFile(id);
		// Creates missing parent directories so the first store of "images/x" works. If that
		// fails, the failure shows up as an IOException on opening the file.
		file.getParentFile().mkdirs();
		try {
			// Replaces any earlier content stored under the same id.
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new StreamException();
		}
	}

	private static byte[] read(String id) throws StreamException {
		File file = pathToFile(id);
		// A missing file, or a directory of that name, reads as null.
		if (!file.isFile()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read gives -1 at end of file, which ends the loop. A 10,000-byte file takes
				// three reads of up to 4096 bytes.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new StreamException();
		}
	}

	private static void writeMessage(String id, Message message) throws StreamException {
		write(id, message.toByteArray());
	}

	/**
	 * Encodes into memory first, so an IOException there becomes ProtocolException and the file is
	 * left untouched.
	 */
	public void store(String id, a.a.a.a.f obj) throws ProtocolException, StreamException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			obj.a.a(out);
		} catch (IOException e) {
			throw new ProtocolException();
		}
		write(id, out.toByteArray());
	}

	public void store(String id, Messages.Session bitmap) throws ProtocolException, StreamException {
		writeMessage(id, bitmap);
	}

	public void store(String id, Messages.Config font) throws ProtocolException, StreamException {
		writeMessage(id, font);
	}

	public void store(String id, a.a.a.a.b_2 obj) throws ProtocolException, StreamException {
		// retrieve reads these bytes back with Serializer.readTable.
		writeMessage(id, Serializer.encodeFields(obj));
	}

	public byte[] retrieveBytecode(String id) throws ClientException, StreamException {
		// Returned exactly as stored; null when no file exists.
		return read(id);
	}

	public Messages.Session retrieveBitmap(String id) throws ClientException, StreamException {
		byte[] data = read(id);
		if (data == null) {
			return null;
		}
		try {
			// Bytes that do not parse as a Session give ClientException.
			return Messages.Session.parseFrom(MessageReader.newInstance(data));
		} catch (IOException e) {
			throw new ClientException();
		}
	}

	public Messages.Config retrieveFont(String id) throws ClientException, StreamException {
		byte[] data = read(id);
		if (data == null) {
			return null;
		}
		try {
			return Serializer.readFont(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new ClientException();
		}
	}

	public a.a.a.a.b_2 retrieve(String id) throws ClientException, StreamException {
		byte[] data = read(id);
		if (data == null) {
			return null;
		}
		a.a.a.a.b_2 table = Serializer.readTable(new ByteArrayInputStream(data));
		// A null from readTable is taken as unreadable data.
		if (table == null) {
			throw new ClientException();
		}
		return table;
	}

	public boolean fileExists(String id) throws StreamException {
		return pathToFile(id).isFile();
	}

	public void deleteFile(String id) throws StreamException {
		// The result of delete is ignored, so deleting a missing id is not an error.
		pathToFile(id).delete();
	}
}
