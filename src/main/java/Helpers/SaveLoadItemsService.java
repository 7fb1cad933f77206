/*
 * Turns complexes into Properties files and back, and makes independent copies of complexes,
 * programs and frequencies. Saving walks the complex's program list and each program's frequency
 * list, writing counts and indexed keys; loading reads the counts back and rebuilds the same tree
 * with order numbers taken from positions, marking every program UsbDevice. The copy methods build
 * new models marked UserProgram, copyComplex calling copyProgram, which calls copyFrequency, for
 * each child. Absent numeric keys read as 0, absent text keys as null.
 */
package Helpers;

import Data.Entities.Complex;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Enums.ItemType;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Complex files on the drive and copies of items. One file per complex, named after the complex
 * with the extension COMPLEX_FILE_EXTENSION, in the java.util.Properties format (UTF-8): the
 * complex's fields, then program.N.* for each program and program.N.frequency.M.* for each of its
 * frequencies. Order numbers are the positions in the file, counted from 1.
 */
public class SaveLoadItemsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaveLoadItemsService.class);
    public static final String COMPLEX_FILE_EXTENSION = ".complex";

    /**
     * Writes the complex into dirAbsolutePath. A complex of the same name replaces the older file.
     */
    public static void saveComplexToFile(ComplexModel complexModel, String dirAbsolutePath) {
        Properties properties = new Properties();
        properties.setProperty("name", complexModel.getName());
        properties.setProperty("forOnePatient", String.valueOf(complexModel.isForOnePatient()));
        properties.setProperty("polarityPercentTime", String.valueOf(complexModel.getPolarityPercentTime()));
        // The counts tell loading how many indexes to read; indexes in keys start at 0 while
        // loaded order numbers start at 1.
        properties.setProperty("programs", String.valueOf(complexModel.getChildList().size()));
        for (int i = 0; i < complexModel.getChildList().size(); i++) {
            ProgramModel programModel = complexModel.getChildList().get(i);
            // For the third program the pause key is "program.2.pause".
            String programKey = "program." + i + ".";
            // Properties refuses null values, so a null name or channel value throws
            // NullPointerException and no file is written.
            properties.setProperty(programKey + "name", programModel.getName());
            properties.setProperty(programKey + "pause", String.valueOf(programModel.getPauseValue()));
            properties.setProperty(programKey + "generatorType", String.valueOf(programModel.getGeneratorType()));
            properties.setProperty(programKey + "frequencies", String.valueOf(programModel.getChildList().size()));
            for (int j = 0; j < programModel.getChildList().size(); j++) {
                FrequencyModel frequencyModel = programModel.getChildList().get(j);
                // The second frequency of the first program uses keys such as
                // "program.0.frequency.1.value".
                String key = programKey + "frequency." + j + ".";
                // Text values are stored as given; numbers go through String.valueOf and come back
                // through getInt.
                properties.setProperty(key + "value", frequencyModel.getValue());
                properties.setProperty(key + "firstChannelValue", frequencyModel.getFirstChannelValue());
                properties.setProperty(key + "firstChannelDuration", String.valueOf(frequencyModel.getFirstChannelDuration()));
                properties.setProperty(key + "secondChannelValue", frequencyModel.getSecondChannelValue());
                properties.setProperty(key + "secondChannelDuration", String.valueOf(frequencyModel.getSecondChannelDuration()));
                properties.setProperty(key + "thirdChannelValue", frequencyModel.getThirdChannelValue());
                properties.setProperty(key + "thirdChannelDuration", String.valueOf(frequencyModel.getThirdChannelDuration()));
                properties.setProperty(key + "outputTypeSecondChannel", String.valueOf(frequencyModel.getOutputTypeSecondChannelValue()));
                properties.setProperty(key + "outputTypeThirdChannel", String.valueOf(frequencyModel.getOutputTypeThirdChannelValue()));
                properties.setProperty(key + "polarity", String.valueOf(frequencyModel.getPolarityValue()));
                properties.setProperty(key + "pause", String.valueOf(frequencyModel.getPauseValue()));
            }
        }
        // Names differing only in non-letter characters share one file: "A-B" and "A B" both give
        // "A_B.complex", and the later save replaces the earlier.
        File file = new File(dirAbsolutePath, getFileName(complexModel.getName()));
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            // A null comment still leaves the timestamp line that store writes; the writer
            // truncates an existing file first.
            properties.store(writer, null);
        } catch (IOException e) {
            // A write failure is only logged, so the caller cannot tell it apart from success.
            LOGGER.error("Unexpected exception", e);
        }
    }

    /**
     * Reads a file written by saveComplexToFile into a new complex of type UsbDevice that keeps the
     * file's path. A file without a complex name is unreadable; a number that is not one throws
     * NumberFormatException.
     */
    public static ComplexModel loadComplexFromFile(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        // The name is the only key that must be present; every other absent key falls back to 0 or
        // null.
        if (properties.getProperty("name") == null) throw new IOException("No complex name in " + file);
        ComplexModel complexModel = new ComplexModel(new Complex(-1, 0, properties.getProperty("name"),
                ItemType.UsbDevice.getTypeNumber(),
                Boolean.parseBoolean(properties.getProperty("forOnePatient")),
                getInt(properties, "polarityPercentTime")));
        // The absolute path is kept even when the file was given by a relative path.
        complexModel.setFilePath(file.getAbsolutePath());
        // An absent count gives 0 programs; keys with indexes at or past the count are ignored.
        int programCount = getInt(properties, "programs");
        for (int i = 0; i < programCount; i++) {
            String programKey = "program." + i + ".";
            ProgramModel programModel = new ProgramModel(properties.getProperty(programKey + "name"));
            programModel.setItemType(ItemType.UsbDevice);
            // Order numbers come from file position because saving does not store them: the first
            // program gets 1.
            programModel.setOrderNumber(i + 1);
            programModel.setPauseValue(getInt(properties, programKey + "pause"));
            // The cast keeps only the low 8 bits, so a stored 300 becomes 44.
            programModel.setGeneratorType((byte) getInt(properties, programKey + "generatorType"));
            int frequencyCount = getInt(properties, programKey + "frequencies");
            for (int j = 0; j < frequencyCount; j++) {
                String key = programKey + "frequency." + j + ".";
                FrequencyModel frequencyModel = new FrequencyModel();
                frequencyModel.setOrderNumber(j + 1);
                // Absent text keys come back as null, unlike numbers, which become 0.
                frequencyModel.setValue(properties.getProperty(key + "value"));
                frequencyModel.setFirstChannelValue(properties.getProperty(key + "firstChannelValue"));
                frequencyModel.setFirstChannelDuration(getInt(properties, key + "firstChannelDuration"));
                frequencyModel.setSecondChannelValue(properties.getProperty(key + "secondChannelValue"));
                frequencyModel.setSecondChannelDuration(getInt(properties, key + "secondChannelDuration"));
                frequencyModel.setThirdChannelValue(properties.getProperty(key + "thirdChannelValue"));
                frequencyModel.setThirdChannelDuration(getInt(properties, key + "thirdChannelDuration"));
                frequencyModel.setOutputTypeSecondChannelValue(getInt(properties, key + "outputTypeSecondChannel"));
                frequencyModel.setOutputTypeThirdChannelValue(getInt(properties, key + "outputTypeThirdChannel"));
                frequencyModel.setPolarityValue(getInt(properties, key + "polarity"));
                frequencyModel.setPauseValue(getInt(properties, key + "pause"));
                programModel.addChild(frequencyModel);
            }
            complexModel.addChild(programModel);
        }
        return complexModel;
    }

    /**
     * A new user complex (id -1, its own entity) with copies of the programs, numbered from 1 in
     * the source's list order.
     */
    public static ComplexModel copyComplex(ComplexModel source) {
        ComplexModel copy = new ComplexModel(new Complex(-1, 0, source.getName(),
                ItemType.UserProgram.getTypeNumber(), source.isForOnePatient(), source.getPolarityPercentTime()));
        copy.setLocaleName(source.getLocaleName());
        for (ProgramModel programModel : source.getChildList()) {
            ProgramModel programCopy = copyProgram(programModel);
            // Numbering by the copy's current size gives 1, 2, 3 in source list order, replacing
            // the order number copyProgram took from the source.
            programCopy.setOrderNumber(copy.getChildList().size() + 1);
            copy.addChild(programCopy);
        }
        return copy;
    }

    /**
     * A new program (id -1, its own entity, no parent yet) with new frequency rows of the same
     * values.
     */
    public static ProgramModel copyProgram(ProgramModel source) {
        ProgramModel copy = new ProgramModel(source.getName());
        copy.setLocaleName(source.getLocaleName());
        // The copy is a user program whatever the source type, for example a program loaded from a
        // file as UsbDevice.
        copy.setItemType(ItemType.UserProgram);
        // Keeps the source's number so a program copied on its own keeps its place; copyComplex
        // renumbers afterwards.
        copy.setOrderNumber(source.getOrderNumber());
        copy.setPauseValue(source.getPauseValue());
        copy.setGeneratorType(source.getGeneratorType());
        for (FrequencyModel frequencyModel : source.getChildList()) {
            // Each frequency becomes a new model, and copyFrequency keeps its order number.
            copy.addChild(copyFrequency(frequencyModel));
        }
        return copy;
    }

    /**
     * Copies each field into a new FrequencyModel, so changing the copy's fields later leaves the
     * source's fields untouched.
     */
    public static FrequencyModel copyFrequency(FrequencyModel source) {
        FrequencyModel copy = new FrequencyModel();
        copy.setOrderNumber(source.getOrderNumber());
        copy.setValue(source.getValue());
        copy.setFirstChannelValue(source.getFirstChannelValue());
        copy.setFirstChannelDuration(source.getFirstChannelDuration());
        copy.setSecondChannelValue(source.getSecondChannelValue());
        copy.setSecondChannelDuration(source.getSecondChannelDuration());
        copy.setThirdChannelValue(source.getThirdChannelValue());
        copy.setThirdChannelDuration(source.getThirdChannelDuration());
        copy.setOutputTypeSecondChannelValue(source.getOutputTypeSecondChannelValue());
        copy.setOutputTypeThirdChannelValue(source.getOutputTypeThirdChannelValue());
        copy.setPolarityValue(source.getPolarityValue());
        copy.setPauseValue(source.getPauseValue());
        return copy;
    }

    /**
     * Letters and digits of the name are kept, anything else becomes '_'.
     */
    private static String getFileName(String complexName) {
        StringBuilder builder = new StringBuilder();
        for (char c : complexName.toCharArray()) {
            // isLetterOrDigit accepts letters of any script, so "Sleep & rest" gives
            // "Sleep___rest.complex" while Cyrillic letters stay; an empty name gives ".complex".
            builder.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return builder + COMPLEX_FILE_EXTENSION;
    }

    private static int getInt(Properties properties, String key) {
        // An absent key gives 0, but a blank or non-numeric value such as "" or "1.5" throws
        // NumberFormatException.
        return Integer.parseInt(properties.getProperty(key, "0"));
    }
}
