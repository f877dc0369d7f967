#!/usr/bin/env python3
# Stand-in for the Quartus host, written for this project's tests: writes the stand-in
# design images under stubs/image/<chip>/ (JSON text files named like the real .sof/.pof/
# .cdf files). The images are committed; rerun this after changing it:
#   python3 stubs/tools/make_images.py
# Names, type names, FULL_HPATHs and ID words follow what the Java code looks up
# (DesignDetection, BtsView.registerAllModules, Gpio, Dram, Xcvr and subclasses, CMOSA,
# ProductionTestController).

import json
import os
import shutil

STUBS = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
IMAGE = os.path.join(STUBS, 'image')
COMMENT = 'Stand-in design image for this project\'s tests (not a real FPGA image); see image/README.md'

PRODUCT_ID, BOARD_ID = 0x0000ADB4, 0x53415358
SOF_ID = {'bts_pcie.sof': 0x50434945, 'bts_ddr3.sof': 0x44445233, 'bts_ddr4.sof': 0x44445234,
          'bts_qdr4.sof': 0x51445234, 'bts_rldr.sof': 0x524C4452, 'bts_fmca.sof': 0x464D4341,
          'bts_fmcb.sof': 0x464D4342, 'bts_config.sof': 0x4750494F,
          'bts_qsfp_sfp.sof': 0x58435633, 'bts_mxp.sof': 0x58435652,
          'bts_disp.sof': 0x44495350}     # DISP: an ID DesignDetection does not know
VERSION_ID = 0x00010000
LINK = '(link)/JTAG/'


def h(v):
    return '0x%08X' % v


def sysid_master(sof_id, devices=(), models=()):
    """First FPGA master: DesignDetection reads product, board, SOF and version ID at 0x0."""
    return {'name': LINK + 'phy_0/master', 'type': 'master', 'hpath': 'phy_0|master',
            'type_name': 'altera_jtag_avalon_master.master',
            'registers': {'0x0': h(PRODUCT_ID), '0x4': h(BOARD_ID), '0x8': h(sof_id),
                          '0xC': h(VERSION_ID)},
            # FPGA Avalon I2C core at 0x200 (model written separately; skipped if missing)
            'models': [{'model': 'avalon_i2c', 'base': 0x200, 'span': 0x40, 'devices': list(devices)}]
            + list(models)}


# I2C devices the production test's GPIO test reads through the FPGA I2C core (bts_config):
# QSFP module (vendor date code at 0xD4), Si570 X3 and the two Si5338A
PTA_GPIO_I2C = [{'addr': '0x50', 'name': 'QSFP', 'data': {'0xD4': '16081500'}},
                {'addr': '0x00', 'name': 'Si570 X3', 'data': {'7': [1, 194, 187, 188, 114, 240]}},
                {'addr': '0x7A', 'name': 'Si5338A U26', 'data': {'0': [1]}},
                {'addr': '0x7D', 'name': 'Si5338A U14', 'data': {'0': [1]}}]
# EMIF test registers the production test drives in bts_ddr3/bts_ddr4 (model pta_emif.py)
PTA_EMIF = [{'model': 'pta_emif', 'base': 0x100000, 'span': 0x40}]
PTA_MASTER = {'bts_config.sof': (PTA_GPIO_I2C, ()), 'bts_ddr3.sof': ((), PTA_EMIF),
              'bts_ddr4.sof': ((), PTA_EMIF)}


def slave(hpath, type_name, registers=None, **extra):
    s = {'name': LINK + hpath.replace('|', '/') + '.' + type_name.rsplit('.', 1)[-1],
         'type': 'slave', 'type_name': type_name, 'hpath': hpath}
    if registers:
        s['registers'] = {k: h(v) for k, v in registers.items()}
    s.update(extra)
    return s


def xcvr_channel(prefix, htprd, kind='GXT'):
    """Generator, checker, frequency counter, loopback controller and reconfig slaves of one
    transceiver channel whose FULL_HPATHs contain prefix (Xcvr.init); the generator, checker
    and loopback controller behave as sim/models/xcvr_test.py."""
    gen = 'data_pattern_generator.csr_slave' if htprd else 'altera_avalon_data_pattern_generator.csr_slave'
    chk = 'data_pattern_checker.csr_slave' if htprd else 'altera_avalon_data_pattern_checker.csr_slave'
    count = 97656 if kind == 'GX' else 201416      # Mbps = count * 128 / 1000
    freq = slave(prefix + '|freq_counter_0', 'freq_counter.csr', {0x0: count})
    return [slave(prefix + '|data_pattern_generator_0', gen, model='xcvr_test', role='generator', link=prefix),
            slave(prefix + '|data_pattern_checker_0', chk, {0x8: 0x100},    # bit 8: counters valid
                  model='xcvr_test', role='checker', link=prefix, freq=freq['name']),
            freq,
            slave(prefix + '|nativePHY_loopback_cont_0', 'nativePHY_loopback_cont.csr',
                  model='xcvr_test', role='loopback_cont', pll_locked=1),
            slave(prefix + '|xcvr_native_s10_htile_0', 'altera_xcvr_native_s10_htile.slave', {0x1508: 1})]


def cmos_port(prefix, htprd):
    """Generator, checker and loopback controller of a CMOS port (no frequency counter)."""
    gen = 'data_pattern_generator.csr_slave' if htprd else 'altera_avalon_data_pattern_generator.csr_slave'
    chk = 'data_pattern_checker.csr_slave' if htprd else 'altera_avalon_data_pattern_checker.csr_slave'
    return [slave(prefix + '|data_pattern_generator_0', gen, model='xcvr_test', role='generator', link=prefix),
            slave(prefix + '|data_pattern_checker_0', chk, {0x8: 0x100}, model='xcvr_test',
                  role='checker', link=prefix, rate=1.6e9),
            slave(prefix + '|nativePHY_loopback_cont_0', 'nativePHY_loopback_cont.csr',
                  model='xcvr_test', role='loopback_cont', pll_locked=1)]


def pta_pair(path_name, link):
    """Data pattern generator/checker services the production test looks up by path."""
    gen = path_name.replace('data_pattern_checker', 'data_pattern_generator')
    chk = path_name.replace('data_pattern_generator', 'data_pattern_checker')
    return [{'name': LINK + gen, 'type': 'data_pattern_generator', 'model': 'data_pattern', 'link': link},
            {'name': LINK + chk, 'type': 'data_pattern_checker', 'model': 'data_pattern', 'link': link}]


def fmc_names(banks):
    out = []
    for i in range(24):
        kind = 'GX' if i % 6 in (2, 5) else ('GXT2' if i < 12 else 'GXT')
        out.append(('%s_1%s_%d' % (kind.lower(), banks[i // 6], i % 6), kind))
    return out


def designs(htprd):
    d = {}
    # CONFIG: GPIO PIOs
    # (switch and button words come from the board file's "pio_inputs", sim/models/pio.py)
    d['bts_config.sof'] = [
        slave('user_dipsw', 'altera_avalon_pio.s1', model='pio', input='user_dipsw'),
        slave('user_led', 'altera_avalon_pio.s1', {0x0: 0x0}),
        slave('user_pb', 'altera_avalon_pio.s1', model='pio', input='user_pb')]
    # QSFP_SFP: qsfp0/qsfp1 channels 0,1,3,4 and sfp0; PTA qsfp/sfp/sma pairs; QTS master
    s = []
    for q in (0, 1):
        for ch in (0, 1, 3, 4):
            s += xcvr_channel('qsfp%d_xcvr_test_%d' % (q, ch), htprd)
    s += xcvr_channel('sfp0_xcvr_test', htprd)
    for i in range(4):
        s += pta_pair('qsfp_system_0_test_%d_system_0_data_pattern_generator_0.csr_slave/driver' % i, 'qsfp%d' % i)
    s += pta_pair('sfp_system_1_test_0_system_0_data_pattern_generator_0.csr_slave/driver', 'sfp0')
    s += pta_pair('sma_system_2_test_0_system_0_data_pattern_generator_0.csr_slave/driver', 'sma0')
    s += pta_pair('sdi_system_3_test_0_system_0_data_pattern_generator_0.csr_slave/driver', 'sdi0')
    s.append({'name': LINK + 'master_0.master', 'type': 'master', 'hpath': 'master_0|master',
              'type_name': 'altera_jtag_avalon_master.master'})
    d['bts_qsfp_sfp.sof'] = s
    # PCIE: 16 channels bank_4{k,l,m}_{i%6}; PTA pcie pairs
    s = []
    for i in range(16):
        s += xcvr_channel('pcie_xcvr_system|bank_4%s_%d' % ('k' if i < 6 else 'l' if i < 12 else 'm', i % 6), htprd, 'GX')
    for i in range(8):
        s += pta_pair('pcie_system_0_test_%d_system_0_data_pattern_generator_0.csr_slave/driver' % i, 'pcie%d' % i)
    d['bts_pcie.sof'] = s
    # FMCA: 24 channels on banks 1c..1f, CMOS port; PTA fmc pairs
    s = []
    for name, kind in fmc_names('cdef'):
        s += xcvr_channel('fmca_xcvr_system|' + name, htprd, kind)
    s += cmos_port('cmos_system_0', htprd)
    for i in range(16):
        s += pta_pair('fmc_xcvr_system_0_fmc_xcvr_bank_4%s_system_%d_system_0_data_pattern_generator_0.csr_slave/driver'
                      % ('c' if i < 6 else 'd' if i < 12 else 'e', i % 6), 'fmc%d' % i)
    s += pta_pair('fmc_cmos_system_1_fmc_cmos_system_0_data_pattern_generator_0.csr_slave/driver', 'fmc_cmos')
    d['bts_fmca.sof'] = s
    # FMCB: 24 channels on banks 1k..1n, CMOS port (CMOSB)
    s = []
    for name, kind in fmc_names('klmn'):
        s += xcvr_channel('fmcb_xcvr_system|' + name, htprd, kind)
    s += cmos_port('fmc_cmos_system_0', htprd)      # CMOSB port
    d['bts_fmcb.sof'] = s
    # MXP: channels 0,1,3,4
    s = []
    for ch in (0, 1, 3, 4):
        s += xcvr_channel('mxp_xcvr_test_%d' % ch, htprd)
    d['bts_mxp.sof'] = s
    # DDR3/DDR4: DRAM test controller (sim/models/emif_test.py) and reference clock (kHz)
    for name, ref in (('bts_ddr3.sof', 133333), ('bts_ddr4.sof', 150000)):
        freq = slave('emif_test|freq_counter_0', 'freq_counter.csr', {0x0: ref})
        d[name] = [slave('emif_test|master_driver_msgdma_0', 'master_driver_msgdma.csr', {0xC: 0x10000},
                         model='emif_test', freq=freq['name'], width=64, calibrated=1),
                   freq]
    d['bts_qdr4.sof'] = []
    d['bts_rldr.sof'] = []
    d['bts_disp.sof'] = []
    return d


def write(path, obj):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        json.dump(obj, f, indent=1)
        f.write('\n')


def make_chip(chip, htprd):
    root = os.path.join(IMAGE, chip)
    if os.path.islink(root):
        os.unlink(root)
    shutil.rmtree(root, ignore_errors=True)
    for name, services in designs(htprd).items():
        write(os.path.join(root, name), {
            '_comment': COMMENT, 'design': name.rsplit('.', 1)[0], 'target': 'fpga',
            'services': [sysid_master(SOF_ID[name], *PTA_MASTER.get(name, ((), ())))] + services})
    # BUP: no "master" path; a Nios II master DesignDetection finds by "nios2"
    write(os.path.join(root, 'bts_bup.sof'), {
        '_comment': COMMENT, 'design': 'bts_bup', 'target': 'fpga',
        'services': [{'name': LINK + 'nios2_0', 'type': 'master', 'hpath': 'nios2_0|data',
                      'type_name': 'altera_nios2_gen2.data_master'}]})
    # DUMMY: a design with no debug services
    write(os.path.join(root, 'dummy.sof'), {
        '_comment': COMMENT, 'design': 'dummy', 'target': 'fpga', 'services': []})
    # MAX: the phy_0 master is on the board (board.json); the image sets its version word
    write(os.path.join(root, 'max5.pof'), {
        '_comment': COMMENT, 'design': 'max5', 'target': 'max',
        'services': [{'name': '(link)/JTAG/phy_0', 'registers': {'0x20': h(0x00000105)}}]})
    # Flash images (CFI and EPCQ): the FPGA comes up with the configuration design
    for sub, cdf in (('cfi', 'fpp_config.cdf'), ('epcq', 'as_config.cdf')):
        p = os.path.join(root, sub, cdf)
        os.makedirs(os.path.dirname(p), exist_ok=True)
        with open(p, 'w') as f:
            f.write('# Stand-in chain description file for this project\'s tests (see image/README.md).\n'
                    '# <JTAG device index> <image, relative to this file>\n'
                    '2 ../bts_config.sof\n')


def main():
    make_chip('ES3', False)
    make_chip('HTPRD', True)
    for chip in ('ES', 'ES2', 'PRD', 'PRD-1', 'LTPRD'):
        p = os.path.join(IMAGE, chip)
        if os.path.islink(p):
            os.unlink(p)
        shutil.rmtree(p, ignore_errors=True)
        os.symlink('ES3', p)


if __name__ == '__main__':
    main()
