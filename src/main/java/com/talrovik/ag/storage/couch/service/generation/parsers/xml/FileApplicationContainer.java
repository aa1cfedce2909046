package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over a disk based set of files.
 * 
 */
public class FileApplicationContainer implements ApplicationContainer
{

    private final File applicationFolder;

    public FileApplicationContainer(File applicationFolder)
    {
        super();
        this.applicationFolder = applicationFolder;
    }


    /**
     * Builds a list of all files recursively.
     * 
     * @param currentRoot the current root from where the hierarchy building starts.
     * @return all Files in the applicationFolder tree hierarchy.
     */
    private List<File> buildList(File currentRoot)
    {
        if (currentRoot.isDirectory())
        {
            List<File> children = new ArrayList<File>();
            children.add(currentRoot);
            for (File file : currentRoot.listFiles())
            {
                children.addAll(buildList(file));
            }
            return children;
        }
        return Arrays.asList(currentRoot);
    }


    @Override
    public Iterator<FileContainer> iterator()
    {
        final Iterator<File> iterator = buildList(applicationFolder).iterator();
        return new Iterator<FileContainer>()
        {
            @Override
            public boolean hasNext()
            {
                return iterator.hasNext();
            }




            @Override
            public void remove()
            {
                throw new UnsupportedOperationException("remove is not allowed");
            }




            @Override
            public FileContainer next()
            {
                return new DiskFileContainer(iterator.next(), applicationFolder);
            }
        };
    }
}
