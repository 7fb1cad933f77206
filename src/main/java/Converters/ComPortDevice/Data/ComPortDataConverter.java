package Converters.ComPortDevice.Data;

import Converters.ComPortDevice.Enums.Languages;
import Converters.ComPortDevice.Models.ComplexItemBody;
import Converters.ComPortDevice.Models.Sweeper_CT.ProgramItemBodySweeper;

import Data.Helpers.ProgramModelService;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.ProgramModel;

import Helpers.I18N;
import Helpers.JavaBinConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds command frames (layout in PackCommand) and converts between the program's models and the
 * items of the device files.
 */
public class ComPortDataConverter {

    /**
     * A frame for the command with the first 3 parameter bytes (missing ones are 0) and the data.
     */
    public static byte[] getByteArrayByCommand(byte command, byte[] data, byte[] parameters) {
        byte[] frame = new byte[PackCommand.HEAD_SIZE + data.length + PackCommand.CHECK_SIZE];
        frame[0] = PackCommand.START_BYTE_1;
        frame[1] = PackCommand.START_BYTE_2;
        frame[2] = command;
        System.arraycopy(parameters, 0, frame, 3, Math.min(3, parameters.length));
        System.arraycopy(JavaBinConverter.fromUnsignedIntToBytes(data.length), 0, frame, 6, 4);
        System.arraycopy(data, 0, frame, PackCommand.HEAD_SIZE, data.length);
        long crc = PackCommand.crc(frame, frame.length - PackCommand.CHECK_SIZE);
        System.arraycopy(JavaBinConverter.fromUnsignedIntToBytes(crc), 0, frame, frame.length - PackCommand.CHECK_SIZE, 4);
        return frame;
    }

    /**
     * A complex list item with the model's names per language slot (set by the caller, see
     * I18N.getAllNames); number, program count and time are set by the caller.
     */
    public static ComplexItemBody complexModelToBodyItem(ComplexModel complexModel) {
        return new ComplexItemBody(complexModel.getNamesArray());
    }

    public static ProgramItemBodySweeper programModelToBodyItemSweeper(ProgramModel programModel, String deviceName, int fwVersion) {
        ProgramItemBodySweeper item = new ProgramItemBodySweeper(programModel.getNamesArray(),
                ProgramItemBodySweeper.getNameLength(deviceName), programModel.getChildList());
        item.setGeneratorType(programModel.getGeneratorType());
        item.setOrderNumber(programModel.getOrderNumber());
        item.setPauseValue(programModel.getPauseValue());
        item.setFullTime(ProgramModelService.getProgramTimeSec(programModel));
        return item;
    }

    /**
     * Complexes of the device list; the id is the file number, the name that of the current
     * language's slot, or the first non-empty one.
     */
    public static List<BaseItem<?>> complexBodyItemListToModel(List<ComplexItemBody> items) {
        List<BaseItem<?>> complexModels = new ArrayList<>();
        for (ComplexItemBody item : items) {
            ComplexModel complexModel = new ComplexModel(getLocaleName(item.getNames()), null);
            complexModel.setId((int) item.getNumberFile());
            complexModel.setNamesArray(item.getNames());
            complexModels.add(complexModel);
        }
        return complexModels;
    }

    public static List<ProgramModel> programBodyItemListToModel(List<ProgramItemBodySweeper> items) {
        List<ProgramModel> programModels = new ArrayList<>();
        for (ProgramItemBodySweeper item : items) {
            ProgramModel programModel = new ProgramModel(getLocaleName(item.getNames()));
            programModel.setNamesArray(item.getNames());
            programModel.setGeneratorType(item.getGeneratorType());
            programModel.setOrderNumber(item.getOrderNumber());
            programModel.setPauseValue((int) item.getPauseValue());
            programModel.addChildList(item.getFrequencies());
            programModels.add(programModel);
        }
        return programModels;
    }

    /**
     * Same as programBodyItemListToModel: the file layout does not vary by model or version.
     */
    public static List<ProgramModel> programBodyItemListToModelSweeper(List<ProgramItemBodySweeper> items, String deviceName, int fwVersion) {
        return programBodyItemListToModel(items);
    }

    private static String getLocaleName(String[] names) {
        String name = names[Languages.getLanguageIndex(I18N.getLocale())];
        if (!name.isEmpty()) return name;
        return Arrays.stream(names).filter(n -> !n.isEmpty()).findFirst().orElse("");
    }
}
