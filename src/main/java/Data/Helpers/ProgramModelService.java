package Data.Helpers;

import Converters.ComPortDevice.Data.ComPortDataConverter;

import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Enums.DeviceType;

import sample.Main;

/**
 * Sizes and times of a program as the device sees them.
 */
public class ProgramModelService {

    /**
     * Bytes the program takes in a device program file for the current device type (name fields
     * are longer on SWEEPER_CT_4, which the device reports as SWEEPER_CT_3).
     */
    public static long getBinSize(ProgramModel programModel) {
        String deviceName = Main.getDeviceType() == DeviceType.SWEEPER_CT_4 ? "SWEEPER_CT_3" : String.valueOf(Main.getDeviceType());
        return ComPortDataConverter.programModelToBodyItemSweeper(programModel, deviceName, 0).getSize();
    }

    /**
     * Seconds the program runs: each frequency for its longest channel duration, then the pause.
     */
    public static long getProgramTimeSec(ProgramModel programModel) {
        long seconds = programModel.getPauseValue();
        for (FrequencyModel frequency : programModel.getChildList()) {
            seconds += Math.max(frequency.getFirstChannelDuration(), Math.max(frequency.getSecondChannelDuration(), frequency.getThirdChannelDuration()));
        }
        return seconds;
    }
}
