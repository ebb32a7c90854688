/*
 * Checks ConfParser.classPathParse. It reads an XML resource and resolves data source names
 * against the factory from Example.load. The result is a ConfigMetaData with one write source and
 * read sources mapped to their rates. Malformed configs raise exceptions.
 */
package com.dianping.dpdl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.dianping.dpdl.Example;
import com.dianping.dpdl.manager.ConfigMetaData;
import com.dianping.dpdl.manager.DPDLException;

import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.BeanFactory;

/**
 * Job 8: the XML config.
 */
public class ConfParserTest {

    private BeanFactory factory;

    @Before
    public void setUp() throws SQLException {
        factory = Example.load();
    }

    @Test
    public void parsesWriteAndRatedReadSources() throws Exception {
        // The factory lets names in the XML resolve to the very bean instances, as the assertSame
        // shows.
        ConfigMetaData config = ConfParser.classPathParse("dpdl-conf.xml", factory);
        assertSame(factory.getBean("write"), config.getWriteDS());
        assertEquals(2, config.getReadDS().size());
        // Rates are keyed by the read DataSource bean itself, here read1 with 2 and read2 with 1.
        assertEquals(Integer.valueOf(2), config.getReadDS().get(factory.getBean("read1")));
        assertEquals(Integer.valueOf(1), config.getReadDS().get(factory.getBean("read2")));
    }

    @Test
    public void refusesASecondWriteSourceAndABadRate() {
        assertThrows(DPDLException.class, () -> ConfParser.classPathParse("dpdl-conf-two-writes.xml", factory));
        // A second write source is refused with DPDLException, while a bad rate surfaces as
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> ConfParser.classPathParse("dpdl-conf-bad-rate.xml", factory));
    }
}
