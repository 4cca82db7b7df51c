/*
 * Lets scripts store, retrieve, test for and delete tables in the platform's persistent storage
 * through four methods of the static Persistence class. Every script path gets the prefix
 * "application/" before it reaches Storage, so the script path "scores" names the entry
 * "application/scores". A StreamException from storage becomes a RuntimeException with the message
 * "PersistenceUnavailable", except in retrieve, which prints the stack trace and returns null
 * instead.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.Storage;
import com.jallador.m2active.client.errors.ClientException;
import com.jallador.m2active.client.errors.ProtocolException;
import com.jallador.m2active.client.errors.StreamException;

public class PersistenceModule extends BaseOperation {
    
    private static volatile PersistenceModule INSTANCE;
    
    public static final void register() {
        registerClass("Persistence", PersistenceModule.class);
        
        registerMethod("store", new StoreFunction());
        registerMethod("retrieve", new RetrieveFunction());
        registerMethod("fileExists", new FileExistsFunction());
        registerMethod("delete", new DeleteFunction());
        
        INSTANCE = new PersistenceModule();
        commitStaticClass(INSTANCE);
        
    }
    
    protected PersistenceModule() {
        super("Persistence");
    }
    
    private static class DeleteFunction implements a.a.a.a.i {

        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (1 != numArguments) {
                throw new RuntimeException("Incorrect number of arguments, expecting path");
            }
            
            // The script path is used as given, and only the fixed prefix is added in front of it.
            String path = (String)arguments.a(0);
            
            Storage storage = com.jallador.m2active.client.platform.Platform.getInstance().getPersistenceManager();
            try {
                // The delete hands no result back, and only a StreamException is translated.
                storage.deleteFile("application/" + path);
            } catch (StreamException e) {
                throw new RuntimeException("PersistenceUnavailable");
            }
            
            return 0;
        }
        
    }
    
    private static class FileExistsFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (1 != numArguments) {
                throw new RuntimeException("Incorrect number of arguments, expecting path");
            }
            
            String path = (String)arguments.a(0);
            
            Storage storage = Platform.getInstance().getPersistenceManager();
            try {
                // The answer is handed back as a Boolean object, either TRUE or FALSE.
                if (storage.fileExists("application/" + path)) {
                    arguments.a(Boolean.TRUE);
                } else {
                    arguments.a(Boolean.FALSE);
                }
                return 1;
            } catch (StreamException e) {
                throw new RuntimeException("PersistenceUnavailable");
            }
        }
    }
    
    private static class RetrieveFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (1 != numArguments) {
                throw new RuntimeException("Incorrect number of arguments, expecting path");
            }

            String path = (String)arguments.a(0);
            a.a.a.a.b_2 table = null;
            Storage storage = Platform.getInstance().getPersistenceManager();
            try {
                // If retrieve throws either exception, table stays null and that null is still
                // handed back as the single result, so a failure and a missing entry both give
                // null.
                table = storage.retrieve("application/" + path);
            } catch (StreamException e) {
                e.printStackTrace();
            } catch (ClientException e) {
                // the result stays nil
            }
            
            arguments.a(table);
            
            return 1;
        }
    }
    
    private static class StoreFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            // Both a path and a table are required, and the table is cast to a.a.a.a.b_2 and
            // passed unchanged to Storage.store.
            if (2 != numArguments) {
                throw new RuntimeException("Incorrect number of arguments, expecting path, table");
            }

            String path = (String)arguments.a(0);
            a.a.a.a.b_2 table = (a.a.a.a.b_2)arguments.a(1);
            
            Storage storage = Platform.getInstance().getPersistenceManager();
            try {
                // Only a StreamException ends the script call with an error; after a
                // ProtocolException the method still returns 0 as usual.
                storage.store("application/" + path, table);
            } catch (StreamException e) {
                throw new RuntimeException("PersistenceUnavailable");
            } catch (ProtocolException e){
                // don't throw exception when persistence is full...just skip it
                System.out.println("Persistence is Full..: " + path + ", " + table);
            }
            
            return 0;
        }
    }
}
